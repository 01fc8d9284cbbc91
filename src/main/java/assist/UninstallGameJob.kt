/*
 * Suspending job that deletes a game's files through the interactor, passing the package name as
 * the second argument.
 */
package assist

import app.assist.GameDownloaderInteractorHolder

class UninstallGameJob(
    private val client: GameDownloaderInteractorHolder,
    private val gameId: Long,
    private val packageName: String,
) {
    suspend fun run() {
        client.interactor.deleteAllGameFile(gameId, packageName)
    }
}
