/*
 * Treats an id as present when countById finds at least one matching row.
 */
package app.meta.db

suspend fun MetaAppDao.exists(
    id: Long
): Boolean {
    return countById(id) > 0
}
