/*
 * Forwards a download failure to the interactor's onDownloadFailed, together with the entity and
 * list position captured when the handler was built.
 */
package app.download

import com.meta.box.assist.data.model.MetaAppInfoEntity
import velraro.ErrorCodeException

internal class DownloadErrorHandler(
    private val owner: GameDownloaderInteractor,
    private val entity: MetaAppInfoEntity,
    private val position: Int
) : Function1<ErrorCodeException, Unit> {
    override fun invoke(e: ErrorCodeException) {
        owner.onDownloadFailed(entity, position, e)
    }
}
