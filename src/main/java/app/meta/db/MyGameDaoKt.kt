/*
 * Reports whether at least one row matches gameId, using countByGameId.
 */
package app.meta.db

internal suspend fun MyGameDao.exists(gameId: Long): Boolean {
    return countByGameId(gameId) > 0
}
