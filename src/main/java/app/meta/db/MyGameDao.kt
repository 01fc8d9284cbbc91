/*
 * Suspend reads and writes for MyGameInfoEntity rows and their game ids. Deletes and load-percent
 * updates each take their own model type rather than the entity, and every call needs a coroutine.
 */
package app.meta.db

import com.meta.box.assist.data.model.DeleteMyGameInfo
import com.meta.box.assist.data.model.MyGameInfoEntity
import com.meta.box.assist.data.model.UpdateMyGameInfoLoadPercent

interface MyGameDao {
    suspend fun getMinGameId(): Long?

    suspend fun getMaxGameId(): Long?

    suspend fun updateLoadPercent(updateMyGameInfoLoadPercent: UpdateMyGameInfoLoadPercent)

    suspend fun countByGameId(gameId: Long): Int

    suspend fun delete(deleteMyGameInfo: DeleteMyGameInfo)

    suspend fun getAll(): List<MyGameInfoEntity>

    suspend fun insert(myGameInfoEntity: MyGameInfoEntity)
}
