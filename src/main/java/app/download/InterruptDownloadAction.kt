/*
 * When a download is interrupted, notifies listeners on the main thread with the entity and
 * position. It then reports result code 2, flagging whether position is 1.
 */
package app.download

import api.monitor.DownloadReporter
import com.meta.box.assist.data.model.MetaAppInfoEntity
import timber.log.Timber

internal class InterruptDownloadAction(
    private val owner: GameDownloaderInteractor,
    private val entity: MetaAppInfoEntity,
    private val position: Int
) : Function0<Unit> {
    override fun invoke() {
        Timber.d("interrupt %s", entity.displayName)
        owner.listenerBus.dispatchOnMainThread(MetaEntityDispatch(entity, position))
        DownloadReporter.reportDownloadResult(
            entity.packageName,
            2,
            entity.fileSize,
            null,
            position == 1
        )
    }
}
