/*
 * Calls onRemoved, with the captured entity and position, on whichever download callback it is
 * applied to.
 */
package app.download

import com.meta.box.assist.data.model.MetaAppInfoEntity

internal class MainThreadNotifier(private val entity: MetaAppInfoEntity, private val position: Int) :
    Function1<GameDownloaderInteractor.DownloadCallback, Unit> {
    override fun invoke(callback: GameDownloaderInteractor.DownloadCallback) {
        callback.onRemoved(entity, position)
    }
}
