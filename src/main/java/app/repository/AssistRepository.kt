/*
 * Declares the assist's calls to the server and to its local game records. Queries answer as Flows
 * of DataResult for the caller to collect; updates and deletes are suspend functions that return
 * nothing.
 */
package app.repository

import com.meta.box.assist.data.base.DataResult
import com.meta.box.assist.data.model.MetaAppInfoEntity
import com.meta.box.assist.data.model.TTaiConfig
import com.meta.box.assist.data.model.UserAdPassInfo
import kotlinx.coroutines.flow.Flow

/**
 * The server and game-record calls of the assist (MetaRepositoryImpl).
 */
interface AssistRepository {
    fun getUserAdPassInfo(): Flow<DataResult<UserAdPassInfo>>
    suspend fun updateMyGameInfo(meta: MetaAppInfoEntity, loadPercent: Float)
    suspend fun deleteMyGameInfo(id: Long)
    fun requestGameToken(gameId: Long, useCache: Boolean): Flow<DataResult<String>>
    /**
     * Nullable on top of DataResult, so callers must handle both a null and a failed result.
     */
    suspend fun getGameInfoCache(gameId: Long): DataResult<MetaAppInfoEntity>?
    fun updateGamePlaytime(
        userPrivateKey: String,
        userSecretKey: String,
        minute: Long,
        imei: String,
        packageName: String,
        versionCode: Int
    ): Flow<DataResult<String>>
    fun getTTaiConfigs(packageName: String): Flow<DataResult<List<TTaiConfig>>>
}
