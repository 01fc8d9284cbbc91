package app.download

import com.meta.box.assist.data.base.DataResult
import timber.log.Timber

class GameTokenRequest(
    val loggedIn: Boolean,
    val interactor: IntermodalInteractor,
    val gameId: String?,
    val callback: Function1<DataResult<String>, Unit>
) {
    suspend fun run() {
        val account = loggedIn
        val repo = interactor.metaRepository
        // A null gameId becomes 0, and a non-numeric id throws NumberFormatException.
        val realId = (gameId ?: "0").toLong()
        repo.requestGameToken(realId, !account)
            .collect { res ->
                callback(res)
                Timber.d("IntermodalInteractor gametoken= %s", res.data)
            }
    }
}
