/*
 * Handles progress for one entity's download. It computes a fraction from 0 to 1, caches it in
 * memory and in the download KV store, records the mapping from id to package, and notifies
 * listeners on the main thread.
 */
package app.download

import com.meta.box.assist.data.model.MetaAppInfoEntity
import timber.log.Timber

internal class DownloadProgressHandler(
    private val owner: GameDownloaderInteractor,
    private val entity: MetaAppInfoEntity,
    private val position: Int
) : Function2<Long, Long, Unit> {
    override fun invoke(totalSize: Long, currentSize: Long) {
        // For example, 250 of 1000 bytes gives 0.25; with a total of zero the float division gives
        // Infinity, or NaN when current is also zero.
        val progress = currentSize.toFloat() / totalSize
        Timber.d(
            "%s, %s, %s, %s, %s",
            entity.displayName, progress, entity.id, entity.packageName, position
        )
        owner.progressStore.put(entity.packageName, progress)
        owner.metaKv.downloadKV.saveDownloadPercent(entity.packageName, progress)
        owner.metaKv.downloadKV.saveGamePackage(entity.id, entity.packageName)
        owner.listenerBus.dispatchOnMainThread(ProgressDispatch(progress, position, entity))
    }
}
