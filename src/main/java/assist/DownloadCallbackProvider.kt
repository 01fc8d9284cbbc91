package assist

import app.assist.GameDownloaderInteractorHolder

/**
 * Each invoke builds a new callback bound to the same holder.
 */
class DownloadCallbackProvider(private val assistInit: GameDownloaderInteractorHolder) :
    Function0<AssistDownloadCallback2> {
    override fun invoke(): AssistDownloadCallback2 {
        return AssistDownloadCallback2(assistInit)
    }
}
