/*
 * Runs one game-token request inside the caller's coroutine and hands each result from the
 * repository flow to the callback, then logs it.
 */
package app.download

import com.meta.box.assist.data.base.DataResult
import timber.log.Timber

class GameTokenRequest(
    val refreshToken: Boolean,
    val interactor: IntermodalInteractor,
    val gameId: String?,
    val callback: Function1<DataResult<String>, Unit>
) {
    /**
     * Suspends until the token flow completes, so the callback may run more than once.
     */
    suspend fun run() {
        val repo = interactor.metaRepository
        // A null or non-numeric gameId becomes 0.
        val realId = gameId?.toLongOrNull() ?: 0L
        repo.requestGameToken(realId, !refreshToken)
            .collect { res ->
                callback(res)
                Timber.d("IntermodalInteractor gametoken= %s", res.data)
            }
    }
}
