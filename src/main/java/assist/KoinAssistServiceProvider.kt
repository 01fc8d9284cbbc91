/*
 * Looks up the downloader interactor from the Koin global context on every call.
 */
package assist

import app.download.GameDownloaderInteractor
import org.koin.core.context.GlobalContext

object KoinAssistServiceProvider : Function0<GameDownloaderInteractor> {
    override fun invoke(): GameDownloaderInteractor {
        return GlobalContext.get().get<GameDownloaderInteractor>()
    }
}
