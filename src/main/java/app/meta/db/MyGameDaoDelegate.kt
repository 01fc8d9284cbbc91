/*
 * Forwards each overridden MyGameDao call to the wrapped instance, so callers such as the exists
 * extension get fallback values in place of thrown failures.
 */
package app.meta.db

import com.meta.box.assist.data.model.DeleteMyGameInfo
import com.meta.box.assist.data.model.MyGameInfoEntity
import com.meta.box.assist.data.model.UpdateMyGameInfoLoadPercent
import timber.log.Timber

/**
 * Wraps target so no Exception reaches callers: each failure goes to Timber.e and a fallback is
 * returned instead.
 */
class MyGameDaoDelegate(private val target: MyGameDao) : MyGameDao {

    /**
     * Callers cannot tell a failed query from a null that target itself returns, since both come
     * back as null.
     */
    override suspend fun getMinGameId(): Long? {
        return try {
            target.getMinGameId()
        } catch (e: Exception) {
            Timber.e(e, "getMinGameId error")
            null
        }
    }

    override suspend fun getMaxGameId(): Long? {
        return try {
            target.getMaxGameId()
        } catch (e: Exception) {
            Timber.e(e, "getMaxGameId error")
            null
        }
    }

    /**
     * Write methods return nothing, so a failed update, delete or insert looks the same as a
     * successful one to the caller.
     */
    override suspend fun updateLoadPercent(percent: UpdateMyGameInfoLoadPercent) {
        try {
            target.updateLoadPercent(percent)
        } catch (e: Exception) {
            Timber.e(e, "updateLoadPercent error")
        }
    }

    /**
     * A failed count reads as zero rows for gameId, which makes exists report false.
     */
    override suspend fun countByGameId(gameId: Long): Int {
        return try {
            target.countByGameId(gameId)
        } catch (e: Exception) {
            Timber.e(e, "gameIdCount error")
            0
        }
    }

    override suspend fun delete(info: DeleteMyGameInfo) {
        try {
            target.delete(info)
        } catch (e: Exception) {
            Timber.e(e, "delete error")
        }
    }

    /**
     * An empty list on failure cannot be told apart from an empty table.
     */
    override suspend fun getAll(): List<MyGameInfoEntity> {
        return try {
            target.getAll()
        } catch (e: Exception) {
            Timber.e(e, "queryAll error")
            emptyList()
        }
    }

    override suspend fun insert(entity: MyGameInfoEntity) {
        try {
            target.insert(entity)
        } catch (e: Exception) {
            Timber.e(e, "insertInfo error")
        }
    }
}
