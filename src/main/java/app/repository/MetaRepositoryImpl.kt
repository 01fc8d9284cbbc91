/*
 * Serves assist data by wrapping each remote API call in a cold Flow that emits one DataResult
 * built by DataSource.getDataResult, while game records are read from and written to the local
 * Room database. Game-token requests go straight to the injected MetaRepository. updateMyGameInfo
 * writes the my-game table and the app table in one transaction, so both rows change together or
 * neither does.
 */
package app.repository

import androidx.room.withTransaction
import app.api.AssistApi
import app.kvstore.KvStores
import app.meta.db.exists
import com.meta.box.assist.data.base.DataResult
import com.meta.box.assist.data.base.DataSource
import com.meta.box.assist.data.local.db.AppDatabase
import com.meta.box.assist.data.model.DeleteMyGameInfo
import com.meta.box.assist.data.model.MetaAppInfoEntity
import com.meta.box.assist.data.model.TTaiConfig
import com.meta.box.assist.data.model.UserAdPassInfo
import com.meta.box.assist.data.model.UpdateMyGameInfoLoadPercent
import com.meta.box.assist.data.model.toMyGameInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class MetaRepositoryImpl(
    private val api: AssistApi,
    metaKV: KvStores,
    private val db: AppDatabase,
    private val cache: MetaRepository,
) : AssistRepository {

    private val dao by lazy { db.getAppDao() }
    /**
     * Holds the same my-game DAO that updateMyGameInfo uses, taken from the database's lazy holder
     * on first access.
     */
    private val tokenService by lazy { db.myGameDaoLazy.value }

    override fun getUserAdPassInfo(): Flow<DataResult<UserAdPassInfo>> = flow {
        emit(DataSource.getDataResult { api.getAdPassConfig() })
    }

    // Inserts or updates the game in both tables inside one transaction; failures are ignored.
    override suspend fun updateMyGameInfo(meta: MetaAppInfoEntity, loadPercent: Float) {
        kotlin.runCatching {
            db.withTransaction {
                db.myGameDaoLazy.value.run {
                    // A new game gets the current time as updateTime plus the given loadPercent;
                    // an existing row only has its loadPercent changed, so its updateTime stays as
                    // it was.
                    if (!exists(meta.id)){
                        meta.toMyGameInfo().also {
                            it.updateTime = System.currentTimeMillis()
                            it.loadPercent = loadPercent
                        }.apply {
                            insert(this)
                        }
                    }else{
                        updateLoadPercent(UpdateMyGameInfoLoadPercent(meta.id, loadPercent))
                    }
                }
                db.getAppDao().run {
                    // This exists check belongs to the app DAO, and an existing row is overwritten
                    // with the whole entity.
                    if (!exists(meta.id)){
                        insert(meta)
                    }else{
                        update(meta)
                    }
                }
            }
        }
    }

    override suspend fun deleteMyGameInfo(id: Long) {
        tokenService.delete(DeleteMyGameInfo(id))
    }

    override fun requestGameToken(
        gameId: Long,
        useCache: Boolean
    ): Flow<DataResult<String>> = cache.requestGameToken(gameId, useCache)

    override suspend fun getGameInfoCache(
        gameId: Long
    ): DataResult<MetaAppInfoEntity>? {
        // With no stored row this returns null; a hit is wrapped as SUCCESS and marked as cached.
        return dao.findById(gameId)?.let { DataResult(DataResult.Status.SUCCESS, it, null) }?.also {
            it.isCache = true
        }
    }

    override fun updateGamePlaytime(
        userPrivateKey: String,
        userSecretKey: String,
        minute: Long,
        imei: String,
        packageName: String,
        versionCode: Int
    ): Flow<DataResult<String>> = flow {
        emit(DataSource.getDataResult {
            api.syncPlaytime(
                userPrivateKey, userSecretKey, minute, imei, packageName, versionCode, ""
            )
        })
    }

    override fun getTTaiConfigs(
        packageName: String
    ): Flow<DataResult<List<TTaiConfig>>> = flow {
        // Each collection of the returned Flow makes a fresh API call.
        emit(DataSource.getDataResult { api.getTtaiConfig(packageName) })
    }

}
