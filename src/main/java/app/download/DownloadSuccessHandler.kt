/*
 * When a download succeeds, marks the entity complete at 1.0 in the owner's game info, in-memory
 * progress and download KV store. It then hands the downloaded file to listeners on the main
 * thread and reports the outcome.
 */
package app.download

import api.monitor.DownloadReporter
import com.meta.box.assist.data.model.MetaAppInfoEntity
import timber.log.Timber
import java.io.File

internal class DownloadSuccessHandler(
    private val owner: GameDownloaderInteractor,
    private val entity: MetaAppInfoEntity,
    private val position: Int
) : Function1<File, Unit> {
    override fun invoke(downloadFile: File) {
        Timber.d("onSucceed %s", entity.displayName)
        owner.updateMyGameInfo(entity, 1.0f)
        owner.progressStore.put(entity.packageName, 1.0f)
        owner.metaKv.downloadKV.saveDownloadPercent(entity.packageName, 1.0f)
        owner.listenerBus.dispatchOnMainThread(FileDispatch(entity, downloadFile, position))
        // Result code 1 is sent here and 2 by InterruptDownloadAction; the last argument is true
        // only when position is 1.
        DownloadReporter.reportDownloadResult(
            entity.packageName,
            1,
            entity.fileSize,
            null,
            position == 1
        )
    }
}
