/*
 * Relays the downloader's events to every listener registered with the host assist client and
 * tells the host data provider about install status changes. Each handler gets the client and
 * locks its callbacks map while iterating. Entries with a null value or null listener are skipped.
 * Each listener call is wrapped in runCatching, so a throwing listener does not stop the others.
 * The listener method called does not always match the event's name, so the exact mapping must be
 * kept when changing either side.
 */
package assist

import app.assist.GameDownloaderInteractorHolder
import com.meta.box.assist.data.model.MetaAppInfoEntity
import app.download.GameDownloaderInteractor
import assist.provider.HostAssist
import java.io.File
import kotlinx.coroutines.launch
import app.host.provider.HostDataProvider

class AssistDownloadCallback2(private val assistInit: GameDownloaderInteractorHolder) :
    GameDownloaderInteractor.DownloadCallback {

    override fun onDelete(infoEntity: MetaAppInfoEntity, progress: Int) {
        val registry = HostAssist.getClient()
        val id = infoEntity.id
        val packageName = infoEntity.packageName
        // Locking the map keeps this loop from overlapping other code that synchronizes on the
        // same map.
        synchronized(registry.callbacks) {
            for ((_, value) in registry.callbacks) {
                // Each map value is a nullable pair whose first element is the listener.
                val listener = value?.first ?: continue
                // The delete event is relayed through onCanceled, with progress first and the id
                // last.
                runCatching { listener.onCanceled(progress, packageName, id) }
            }
        }

        // Only progress 1 or 3 reports the game as uninstalled; for example, a delete with
        // progress 2 notifies listeners and nothing else.
        if (progress == 1 || progress == 3) {
            // The install notification is launched on the holder's scope, so it runs
            // asynchronously and can finish after this method has returned.
            assistInit.scope.launch {
                HostDataProvider.notifyInstallStatusChanged(
                    context = assistInit.context,
                    packageName = infoEntity.packageName,
                    gameId = infoEntity.id,
                    isInstalled = false
                )
            }
        }
    }

    override fun onStarted(infoEntity: MetaAppInfoEntity) {
        val registry = HostAssist.getClient()
        val id = infoEntity.id
        val packageName = infoEntity.packageName
        synchronized(registry.callbacks) {
            for ((_, value) in registry.callbacks) {
                val listener = value?.first ?: continue
                runCatching { listener.onStarted(id, packageName) }
            }
        }
    }

    override fun onSucceed(infoEntity: MetaAppInfoEntity, apkFile: File, progress: Int) {
        val registry = HostAssist.getClient()
        val id = infoEntity.id
        val packageName = infoEntity.packageName
        synchronized(registry.callbacks) {
            for ((_, value) in registry.callbacks) {
                val listener = value?.first ?: continue
                // Success is relayed through the listener's onFailed, passing the apk's absolute
                // path and the progress.
                runCatching { listener.onFailed(id, packageName, apkFile.absolutePath, progress) }
            }
        }
        // Every success reports the game as installed, whatever its progress value.
        assistInit.scope.launch {
            HostDataProvider.notifyInstallStatusChanged(
                context = assistInit.context,
                packageName = infoEntity.packageName,
                gameId = infoEntity.id,
                isInstalled = true
            )
        }
    }

    override fun onProgressChanged(speed: Float, progress: Int, infoEntity: MetaAppInfoEntity) {
        val registry = HostAssist.getClient()
        val id = infoEntity.id
        val packageName = infoEntity.packageName
        synchronized(registry.callbacks) {
            for ((_, value) in registry.callbacks) {
                val listener = value?.first ?: continue
                // Progress changes go to onSpeed with both the speed and the progress.
                runCatching { listener.onSpeed(id, packageName, speed, progress) }
            }
        }
    }

    override fun onFailed(
        infoEntity: MetaAppInfoEntity,
        failedType: Int,
        latestProgress: Long,
        errorType: String,
        errorMsg: String
    ) {
        val registry = HostAssist.getClient()
        val id = infoEntity.id
        val packageName = infoEntity.packageName
        synchronized(registry.callbacks) {
            for ((_, value) in registry.callbacks) {
                val listener = value?.first ?: continue
                runCatching {
                    // Failure details are passed on unchanged through onProgress.
                    listener.onProgress(id, packageName, failedType, latestProgress, errorType, errorMsg)
                }
            }
        }
    }

    override fun onCancelled(infoEntity: MetaAppInfoEntity) {
        val registry = HostAssist.getClient()
        val id = infoEntity.id
        val packageName = infoEntity.packageName
        synchronized(registry.callbacks) {
            for ((_, value) in registry.callbacks) {
                val listener = value?.first ?: continue
                // A cancelled download is relayed as onCompleted.
                runCatching { listener.onCompleted(id, packageName) }
            }
        }
    }

    override fun onRemoved(infoEntity: MetaAppInfoEntity, progress: Int) {
        val registry = HostAssist.getClient()
        val id = infoEntity.id
        val packageName = infoEntity.packageName
        synchronized(registry.callbacks) {
            for ((_, value) in registry.callbacks) {
                val listener = value?.first ?: continue
                // A removal is relayed as onPaused, with progress first and the id last.
                runCatching { listener.onPaused(progress, packageName, id) }
            }
        }
    }
}
