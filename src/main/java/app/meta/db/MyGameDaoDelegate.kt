package app.meta.db

import com.meta.box.assist.data.model.DeleteMyGameInfo
import com.meta.box.assist.data.model.MyGameInfoEntity
import com.meta.box.assist.data.model.UpdateMyGameInfoLoadPercent
import e9.a_2

/**
 * Wraps target so no Exception reaches callers: each failure goes to a_2.a.d and a fallback is
 * returned instead.
 */
class MyGameDaoDelegate(private val target: MyGameDao) : MyGameDao {

    override suspend fun getMinGameId(): Long? {
        return try {
            target.getMinGameId()
        } catch (e: Exception) {
            a_2.a.d(e, "getMinGameId error")
            // Callers cannot tell a failure from a plain null result.
            null
        }
    }

    override suspend fun getMaxGameId(): Long? {
        return try {
            target.getMaxGameId()
        } catch (e: Exception) {
            a_2.a.d(e, "getMaxGameId error")
            null
        }
    }

    override suspend fun updateLoadPercent(percent: UpdateMyGameInfoLoadPercent) {
        try {
            target.updateLoadPercent(percent)
        } catch (e: Exception) {
            // Write failures are swallowed, so callers get no sign of them.
            a_2.a.d(e, "updateLoadPercent error")
        }
    }

    override suspend fun gameIdCount(gameId: Long): Int {
        return try {
            target.gameIdCount(gameId)
        } catch (e: Exception) {
            a_2.a.d(e, "gameIdCount error")
            // A failed count reads as 0, so the game looks absent.
            0
        }
    }

    override suspend fun delete(info: DeleteMyGameInfo) {
        try {
            target.delete(info)
        } catch (e: Exception) {
            a_2.a.d(e, "delete error")
        }
    }

    override suspend fun queryAll(): List<MyGameInfoEntity> {
        return try {
            target.queryAll()
        } catch (e: Exception) {
            a_2.a.d(e, "queryAll error")
            emptyList()
        }
    }

    override suspend fun insertInfo(entity: MyGameInfoEntity) {
        try {
            target.insertInfo(entity)
        } catch (e: Exception) {
            a_2.a.d(e, "insertInfo error")
        }
    }
}
