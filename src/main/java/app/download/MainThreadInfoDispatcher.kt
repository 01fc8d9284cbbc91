/*
 * Function object that passes the held entity to a download callback's onStarted when invoked.
 */
package app.download

import com.meta.box.assist.data.model.MetaAppInfoEntity

class MainThreadInfoDispatcher(private val entity: MetaAppInfoEntity) : (GameDownloaderInteractor.DownloadCallback) -> Unit {
    override fun invoke(callback: GameDownloaderInteractor.DownloadCallback) {
        callback.onStarted(entity)
    }
}
