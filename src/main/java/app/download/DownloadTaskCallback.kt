/*
 * Receives task start and stop events from the download queue and, for tasks tagged with a
 * MetaAppInfoEntity, records them in key-value storage and notifies listeners on the main thread.
 * On start it saves a timestamp map and the game's package. On stop it resets the saved
 * pre-download progress to zero in both progressStore and MMKV, saves the package again and then
 * reports the cancellation. Tags of any other type are only logged.
 */
package app.download

import api.monitor.DownloadReporter
import com.meta.box.assist.data.model.MetaAppInfoEntity
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadTaskStatusCallback
import timber.log.Timber

class DownloadTaskCallback(
    val outer: GameDownloaderInteractor
) : IDownloadTaskStatusCallback {
    override fun onTaskStart(key: String?, tag: Any?) {
        Timber.d(
            "onTaskStart, onlyKey:%s, tag:%s",
            key,
            (tag as? MetaAppInfoEntity)?.displayName
        )
        if (tag is MetaAppInfoEntity) {
            val pkg = tag.packageName
            outer.metaKv.downloadKV.saveDownloadTimestamp(
                pkg,
                true,
                hashMapOf(
                    "packageName" to pkg,
                    "time" to System.currentTimeMillis().toString()
                )
            )
            outer.metaKv.downloadKV.saveGamePackage(tag.id, tag.packageName)
            outer.listenerBus.dispatchOnMainThread { it.onStarted(tag) }
        }
    }

    override fun onTaskStop(key: String?, tag: Any?) {
        Timber.d(
            "onTaskStop, onlyKey:%s, tag:%s",
            key,
            (tag as? MetaAppInfoEntity)?.displayName
        )
        if (tag is MetaAppInfoEntity) {
            // Example: tag id 42 gives the key pre_download_game_id_42. This local hides the key
            // parameter.
            val key = "pre_download_game_id_${tag.id}"
            outer.progressStore.put(key, 0.0f)
            outer.metaKv
                .apply {
                    downloadKV.mmkv.putFloat(key, 0.0f)
                    downloadKV.saveGamePackage(tag.id, tag.packageName)
                }
            outer.listenerBus.dispatchOnMainThread { it.onCancelled(tag) }
        }
    }
}
