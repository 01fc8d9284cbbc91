/*
 * Suspend lookups and writes for MetaAppInfoEntity rows, found by id or package name, so every
 * call must be made from a coroutine.
 */
package app.meta.db

import com.meta.box.assist.data.model.MetaAppInfoEntity

interface MetaAppDao {
    suspend fun getMinId(): Long?

    suspend fun getMaxId(): Long?

    suspend fun countById(id: Long): Int

    suspend fun insert(metaAppInfoEntity: MetaAppInfoEntity)

    suspend fun findByPackageName(packageName: String): MetaAppInfoEntity?

    suspend fun findById(id: Long): MetaAppInfoEntity?

    suspend fun update(metaAppInfoEntity: MetaAppInfoEntity)
}
