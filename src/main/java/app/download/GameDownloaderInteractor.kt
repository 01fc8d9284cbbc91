package app.download

import android.content.Context
import api.monitor.DownloadReporter
import app.kvstore.KvStores
import app.repository.AssistRepository
import brilaria.delegate.KernelHolder
import com.meta.box.assist.data.local.db.AppDatabase
import com.meta.box.assist.data.model.ApkInfo
import com.meta.box.assist.data.model.MetaAppInfoEntity
import com.meta.box.assist.library.model.VAppData
import com.meta.box.assist.library.model.VResData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import timber.log.Timber
import velraro.ErrorCodeException
import java.io.File

/**
 * Ties the game downloads together: the download queue, the virtual game downloader, the listener
 * bus that feeds the host callbacks, the progress store and the game files on disk.
 */
class GameDownloaderInteractor(
    val context: Context,
    val metaKv: KvStores,
    val metaRepository: AssistRepository,
    val db: AppDatabase,
) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val listenerBus by lazy(CacheHolderFactory)
    val eventBus by lazy(CacheFactory)
    val sharedState by lazy(StoreFactory)
    internal val progressStore by lazy(PercentCacheFactory(this))
    val stateListener = DownloadTaskCallback(this)
    val downloadQueue by lazy(DownloadQueueInitializer(this))

    /** The IPC stops downloads through this name; it is the queue. */
    val downloader get() = downloadQueue
    val virtualDownloader = lazy(TaskManagerFactory(this))
    private val virtualDir by lazy(VirtualDirProvider(this))
    private val appDir by lazy(VirtualDataDirProvider(this))

    /** IAssistService code 2. */
    fun download(app: VAppData, res: VResData?, source: Int) = startDownload(app, res, source)

    /** AssistActivity action 7. The resource data is only for reporting and is not needed here. */
    fun startDownload(app: VAppData, res: VResData?, source: Int) {
        val entity = MetaAppInfoEntity(
            app.id, app.packageName, app.displayName, app.iconUrl, app.fileSize, app.cdnUrl, app.centralDirectorySHA1, app.cdnUrl, app.gameFlag, app.ageClass
        )
        download(entity, source)
    }

    /**
     * Queues the game's APK. The position is handed to every callback and report of this download.
     */
    fun download(entity: MetaAppInfoEntity, position: Int = 1) {
        val url = entity.getDownloadPath()
        if (url.isNullOrEmpty() || entity.packageName.isEmpty()) {
            onDownloadFailed(entity, position, ErrorCodeException(0L, "EmptyUrl", "url:$url pkg:${entity.packageName}", null))
            return
        }
        val (segSize, threadCount) = getDownloadSegment(entity.fileSize)
        virtualDownloader.value.startDownload(
            entity.packageName,
            url,
            entity.fileSize,
            downloadKey(entity.id, entity.packageName),
            // The bar resumes from the stored progress.
            getProgress(entity.packageName),
            1,
            downloadQueue,
            // A queued (not forced) task waits until another one stops; a request starts now.
            true,
            segSize,
            threadCount,
            FakeInterruptAction(this, entity, position),
            InterruptDownloadAction(this, entity, position),
            DownloadProgressHandler(this, entity, position),
            DownloadSuccessHandler(this, entity, position),
            DownloadErrorHandler(this, entity, position),
            DownloadTagSetter(entity),
            ApkFileVerifier(this, entity),
        )
    }

    fun onDownloadFailed(entity: MetaAppInfoEntity, position: Int, e: ErrorCodeException) {
        Timber.d("onFailed %s %s %s", entity.displayName, e.errorCode, e.errorMsg)
        updateMyGameInfo(entity, getProgress(entity.packageName))
        listenerBus.dispatchOnMainThread {
            it.onFailed(entity, position, e.errorCode, e.errorType, e.errorMsg)
        }
        DownloadReporter.reportDownloadResult(entity.packageName, 0, entity.fileSize, e, position == 1)
    }

    fun updateMyGameInfo(entity: MetaAppInfoEntity, percent: Float) {
        scope.launch { metaRepository.updateMyGameInfo(entity, percent) }
    }

    fun getProgress(pkg: String): Float = progressStore.get(pkg) ?: 0f

    fun buildKey(gameId: Long, pkg: String): String = downloadKey(gameId, pkg)

    /**
     * 20 MiB or less is fetched in one thread with segments of a quarter of the file (at least
     * 64 KiB); larger files use 3 threads and 1 MiB segments.
     */
    fun getDownloadSegment(length: Long): Pair<Long, Int> =
        if (length <= 20L * 1024 * 1024) Pair(maxOf(length / 4, 65536L), 1) else Pair(1024L * 1024, 3)

    /** A local APK the host hands over, recorded as a game with the given id. */
    fun loadSdcardApk(info: ApkInfo, gameId: Long, pkg: String): MetaAppInfoEntity =
        MetaAppInfoEntity(id = gameId, packageName = pkg, displayName = info.appName, fileSize = info.fileSize)
            .also { it.diskApkPath = info.localPath }

    /** The installed APK and its native libraries. */
    fun getPackageFiles(pkg: String): List<File> =
        listOf(File(appDir, pkg), File(virtualDir, "opt")).filter { it.exists() }
            .flatMap { dir -> if (dir.name == "opt") dir.listFiles { f -> f.name.contains("@$pkg-") }?.toList().orEmpty() else listOf(dir) }

    /** The game's own data inside the engine. */
    fun getUserDataFiles(pkg: String): List<File> =
        listOf(File(virtualDir, "data/user/0/$pkg"), File(virtualDir, "data/user_de/0/$pkg")).filter { it.exists() }

    /** The temp files of unfinished downloads of the game. */
    fun getDownloadQueue(pkg: String): List<File> =
        File(appDir, pkg).listFiles { f -> f.name.endsWith(".meta.tmp.dl") }?.toList().orEmpty()

    suspend fun deleteAllGameFile(id: Long, pkg: String) {
        downloadQueue.stop(downloadKey(id, pkg))
        runCatching { KernelHolder.delegate.uninstallOrDelete(pkg, true) }.onFailure { Timber.e(it) }
        (getDownloadQueue(pkg) + getPackageFiles(pkg) + getUserDataFiles(pkg)).forEach { it.deleteRecursively() }
        progressStore.remove(pkg)
        metaKv.downloadKV.saveDownloadPercent(pkg, 0f)
        metaRepository.deleteMyGameInfo(id)
    }

    /** IAssistService code 16: installs an APK file the host has put in place. */
    fun onCallback(pkg: String?, gameId: Long, file: File, callback: (Boolean) -> Unit) {
        scope.launch { installVA(pkg, callback, gameId, file) }
    }

    interface DownloadCallback {
        fun onDelete(infoEntity: MetaAppInfoEntity, progress: Int)
        fun onStarted(infoEntity: MetaAppInfoEntity)
        fun onSucceed(infoEntity: MetaAppInfoEntity, apkFile: File, progress: Int)
        fun onProgressChanged(speed: Float, progress: Int, infoEntity: MetaAppInfoEntity)
        fun onFailed(infoEntity: MetaAppInfoEntity, failedType: Int, latestProgress: Long, errorType: String, errorMsg: String)
        fun onCancelled(infoEntity: MetaAppInfoEntity)
        fun onRemoved(infoEntity: MetaAppInfoEntity, progress: Int)
    }

    open class EmptyDownloadCallback : DownloadCallback {
        override fun onDelete(infoEntity: MetaAppInfoEntity, progress: Int) {}
        override fun onStarted(infoEntity: MetaAppInfoEntity) {}
        override fun onSucceed(infoEntity: MetaAppInfoEntity, apkFile: File, progress: Int) {}
        override fun onProgressChanged(speed: Float, progress: Int, infoEntity: MetaAppInfoEntity) {}
        override fun onFailed(infoEntity: MetaAppInfoEntity, failedType: Int, latestProgress: Long, errorType: String, errorMsg: String) {}
        override fun onCancelled(infoEntity: MetaAppInfoEntity) {}
        override fun onRemoved(infoEntity: MetaAppInfoEntity, progress: Int) {}
    }

    class IdOrPkgDownloadCallback(
        private val id: Long,
        private val pkg: String,
        private val callback: DownloadCallback,
    ) : DownloadCallback {
        private fun MetaAppInfoEntity.matches() = id == this@IdOrPkgDownloadCallback.id || packageName == pkg

        override fun onDelete(infoEntity: MetaAppInfoEntity, progress: Int) {
            if (infoEntity.matches()) callback.onDelete(infoEntity, progress)
        }

        override fun onStarted(infoEntity: MetaAppInfoEntity) {
            if (infoEntity.matches()) callback.onStarted(infoEntity)
        }

        override fun onSucceed(infoEntity: MetaAppInfoEntity, apkFile: File, progress: Int) {
            if (infoEntity.matches()) callback.onSucceed(infoEntity, apkFile, progress)
        }

        override fun onProgressChanged(speed: Float, progress: Int, infoEntity: MetaAppInfoEntity) {
            if (infoEntity.matches()) callback.onProgressChanged(speed, progress, infoEntity)
        }

        override fun onFailed(infoEntity: MetaAppInfoEntity, failedType: Int, latestProgress: Long, errorType: String, errorMsg: String) {
            if (infoEntity.matches()) callback.onFailed(infoEntity, failedType, latestProgress, errorType, errorMsg)
        }

        override fun onCancelled(infoEntity: MetaAppInfoEntity) {
            if (infoEntity.matches()) callback.onCancelled(infoEntity)
        }

        override fun onRemoved(infoEntity: MetaAppInfoEntity, progress: Int) {
            if (infoEntity.matches()) callback.onRemoved(infoEntity, progress)
        }
    }

    companion object {
        /**
         * The queue reports its task by this key as a package name (getQueueTargetTaskPkgName,
         * getTaskState(pkg)), so the key is the package name.
         */
        @JvmStatic
        fun downloadKey(gameId: Long, pkg: String): String = pkg

        /** Where the host puts an APK it hands over for install. */
        @JvmStatic
        fun apkFile(pkg: String?, gameId: Long, version: String?): File =
            File(GlobalContext.get().get<Context>().filesDir, "download/apk/${pkg}_${gameId}_$version.apk")
    }
}
