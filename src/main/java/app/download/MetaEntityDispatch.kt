/*
 * Wraps one removal event (entity and index) as a function, so it can be applied to each download
 * callback.
 */
package app.download

import com.meta.box.assist.data.model.MetaAppInfoEntity

internal class MetaEntityDispatch(
    private val entity: MetaAppInfoEntity,
    private val index: Int
) : Function1<GameDownloaderInteractor.DownloadCallback, Unit> {

    override fun invoke(p1: GameDownloaderInteractor.DownloadCallback) {
        p1.onRemoved(entity, index)
    }
}
