/*
 * Wraps one progress update (percent, status, entity) as a function, so it can be applied to each
 * download callback.
 */
package app.download

import com.meta.box.assist.data.model.MetaAppInfoEntity

internal class ProgressDispatch(
    private val percent: Float,
    private val status: Int,
    private val entity: MetaAppInfoEntity
) : Function1<GameDownloaderInteractor.DownloadCallback, Unit> {

    override fun invoke(callback: GameDownloaderInteractor.DownloadCallback) {
        callback.onProgressChanged(percent, status, entity)
    }
}
