/*
 * Suspending job that asks the holder's interactor to delete all files of one game at a given
 * path.
 */
package assist

import app.assist.GameDownloaderInteractorHolder

class DeleteAllGameFilesJob(
    private val client: GameDownloaderInteractorHolder,
    private val gameId: Long,
    private val gamePath: String,
) {
    suspend fun run() {
        client.interactor.deleteAllGameFile(gameId, gamePath)
    }
}
