/*
 * Wraps a MetaAppDao so that the seven overridden queries and writes catch any Exception, log it
 * at debug level with a short tag, and return a neutral value: null for lookups and id bounds, 0
 * for the count, and nothing for insert and update. Members not overridden here go straight to
 * target through Kotlin interface delegation.
 */
package app.meta.db

import com.meta.box.assist.data.model.MetaAppInfoEntity
import app.net.Logger

// Forwards every call to the target DAO, logging failures and returning a fallback instead of throwing.
class MetaAppDaoDelegate(private val target: MetaAppDao) : MetaAppDao by target {

    override suspend fun getMinId(): Long? {
        try {
            return target.getMinId()
        } catch (e: Exception) {
            Logger.logger.d(e, "getMinGameId error")
        }

        return null
    }

    override suspend fun getMaxId(): Long? {
        try {
            return target.getMaxId()
        } catch (e: Exception) {
            Logger.logger.d(e, "getMaxGameId error")
        }

        return null
    }

    override suspend fun countById(id: Long): Int {
        try {
            return target.countById(id)
        } catch (e: Exception) {
            Logger.logger.d(e, "idCount error")
        }
        // Returning 0 on failure makes exists report false when the count query throws, the same
        // as for an absent id.
        return 0
    }

    override suspend fun insert(info: MetaAppInfoEntity) {
        try {
            // A failed insert is only logged, so callers cannot tell it apart from a successful
            // one.
            target.insert(info)
        } catch (e: Exception) {
            Logger.logger.d(e, "insertInfo error")
        }
    }

    override suspend fun findByPackageName(packageName: String): MetaAppInfoEntity? {
        try {
            return target.findByPackageName(packageName)
        } catch (e: Exception) {
            Logger.logger.d(e, "getInfoByPkg error")
        }
        return null
    }

    override suspend fun findById(id: Long): MetaAppInfoEntity? {
        try {
            return target.findById(id)
        } catch (e: Exception) {
            Logger.logger.d(e, "getInfo error")
        }

        return null
    }

    override suspend fun update(info: MetaAppInfoEntity) {
        try {
            target.update(info)
        } catch (e: Exception) {
            Logger.logger.d(e, "updateInfo error")
        }
    }
}
