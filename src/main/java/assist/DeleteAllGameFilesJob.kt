package assist

class DeleteAllGameFilesJob(
    private val client: AssistClient,
    private val gameId: Long,
    private val gamePath: String,
) {
    /**
     * Exceptions from the interactor reach the caller of run.
     */
    suspend fun run() {
        client.interactor.deleteAllGameFile(gameId, gamePath)
    }
}
