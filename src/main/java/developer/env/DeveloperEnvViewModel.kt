/*
 * Builds the developer-environment screen state from the developer key-value store, build config
 * and host checks, and publishes it through StateFlows, including a password gate driven by
 * passwordFlow. It also mirrors download progress from GameDownloaderInteractor into a LiveData
 * game list, keeping the most recently updated game at the front. Its three download callbacks are
 * registered in init and removed in onCleared, so they live exactly as long as the ViewModel.
 * generateMetaAppInfo records a local APK in the app database inside one transaction, giving it a
 * negative id and saving its icon next to the APK.
 */
package developer.env

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.room.withTransaction
import org.koin.core.context.GlobalContext
import app.download.GameDownloaderInteractor
import app.kvstore.KvStores
import app.net.Logger
import app.meta.db.exists
import assist.provider.HostAssist
import com.meta.box.assist.BuildConfig
import com.meta.box.assist.data.local.db.AppDatabase
import com.meta.box.assist.data.model.ActionItem
import com.meta.box.assist.data.model.ApkInfo
import com.meta.box.assist.data.model.DevEnvType
import com.meta.box.assist.data.model.DeveloperItem
import com.meta.box.assist.data.model.GroupItem
import com.meta.box.assist.data.model.JumpItem
import com.meta.box.assist.data.model.MetaAppInfoEntity
import com.meta.box.assist.data.model.MyGameInfoEntity
import com.meta.box.assist.data.model.SelectEnvItem
import com.meta.box.assist.data.model.ShowConfigItem
import com.meta.box.assist.data.model.SpaceItem
import com.meta.box.assist.data.model.toMyGameInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import brilaria.delegate.KernelHolder
import java.io.File
import java.io.FileOutputStream

class DeveloperEnvViewModel(private val metaKV: KvStores, val db: AppDatabase) :
    ViewModel() {

    /**
     * Koin is resolved at construction; if it has not been started, this throws
     * IllegalStateException before any state is built.
     */
    private val koinApp = GlobalContext.getKoinApplicationOrNull() ?: error("KoinApplication has not been started")

    /**
     * The interactor is fetched once under a lock; init touches downloadManager, so the lookup
     * actually happens during construction.
     */
    private val managerLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        koinApp.koin.get<GameDownloaderInteractor>()
    }

    /**
     * UI状态flow
     */
    val devEnvState = MutableStateFlow(createUiState())
    /**
     * Emits only when the environment type changes, not on list or password updates.
     */
    val devEnvFlow = devEnvState.map { it.devEnvType }.distinctUntilChanged()
    val devEnvStateFlow = devEnvState.asStateFlow()

    val passwordFlow = MutableStateFlow("")
    /**
     * flatMapLatest cancels the previous check on every new password, so only the newest entry
     * decides the state. For example, entering "123" sets pwd to (true, false, "密码错误").
     */
    val verifiedFlow = passwordFlow.flatMapLatest {
        flow {
            // The empty starting value is not judged: the state as it stands is emitted. A match
            // also clears firstOpen, so later screens start unlocked without asking again.
            if (it.isEmpty()) {
            } else if (it == "869233") {
                metaKV.developerStore.isFirstOpen = false
                devEnvState.value = devEnvState.value.copy(
                    pwd = Triple(false, true, "")
                )
            } else {
                devEnvState.value = devEnvState.value.copy(
                    pwd = Triple(true, false, "密码错误")
                )
            }
            // devEnvState never completes, so after the check this keeps mirroring every later
            // state change until the next password replaces it.
            emitAll(devEnvState)
        }
    }

    private val downloadManager by managerLazy
    private val gameListLazy = lazy { MutableLiveData<MutableList<MyGameInfoEntity>>() }
    private val progressLiveDataLazy = lazy { MutableLiveData<Pair<Int, Float>>() }
    val progressLiveData by progressLiveDataLazy
    val gameListLiveData by gameListLazy
    /**
     * These read-only views expose the same objects that the callbacks below write to.
     */
    val loadProgressLiveData: LiveData<Pair<Int, Float>> = progressLiveData
    val myGameListLiveData: LiveData<MutableList<MyGameInfoEntity>> = gameListLiveData

    /**
     * Re-reads the store on each call; the order of additions is the screen order, with dividers
     * between rows and gray spaces between groups.
     */
    private fun createUiState(): DevEnvUiState {
        val current = metaKV.developerStore.getDevEnvType()
        val list: MutableList<DeveloperItem> = mutableListOf()
        list.add(SpaceItem.GraySpace)
        list.add(GroupItem("环境"))
        list.add(SpaceItem.DIVIDER)
        list.add(ShowConfigItem("Build ABI", "armeabi-v7a"))
        list.add(SpaceItem.DIVIDER)
        list.add(SelectEnvItem.GlobalEnv(current, "${current.name}"))
        list.add(SpaceItem.DIVIDER)
        list.add(SelectEnvItem.BaseUrlEnv(current, BuildConfig.BASE_URL))
        list.add(SpaceItem.DIVIDER)
        list.add(SelectEnvItem.PandoraEnv(current, "${current.name}"))
        list.add(SpaceItem.DIVIDER)
        // The Dev environment maps to Test for the ad dex row; every other type is shown as is.
        val dexEnv = if (current == DevEnvType.Dev) {
            DevEnvType.Test
        } else {
            current
        }
        list.add(SelectEnvItem.ModAdDexEnv(current, "${dexEnv.name}"))
        list.add(SpaceItem.DIVIDER)
        list.add(ShowConfigItem.string("内核版本", KernelHolder.version()))
        list.add(SpaceItem.GraySpace)
        list.add(GroupItem("Host信息"))
        list.add(SpaceItem.DIVIDER)
        list.add(
            ShowConfigItem.string(
                "VersionName", if (HostAssist.checked) {
                    HostAssist.hostVersionName
                } else {
                    // When the host is not yet checked, a new check starts only if at least 3500
                    // ms have passed since checkTime; in either case the current hostVersionName
                    // is read.
                    if (System.currentTimeMillis() - HostAssist.checkTime >= 3500L) {
                        HostAssist.checkHostVersion()
                    }
                    HostAssist.hostVersionName
                }
            )
        )
        list.add(SpaceItem.DIVIDER)
        list.add(
            ShowConfigItem.string(
                "VersionCode", "" + if (HostAssist.checked) {
                    HostAssist.hostVersionCode
                } else {
                    if (System.currentTimeMillis() - HostAssist.checkTime >= 3500L) {
                        HostAssist.checkHostVersion()
                    }
                    HostAssist.hostVersionCode
                }
            )
        )
        list.add(SpaceItem.GraySpace)
        // Shown as on when the full library is not downloaded, which is the inverse of the build
        // flag.
        list.add(
            ShowConfigItem.bool(
                "打洞下载",
                !BuildConfig.IS_DOWNLOAD_FULL_LIB
            )
        )
        list.add(SpaceItem.DIVIDER)
        list.add(ShowConfigItem.bool("日志", BuildConfig.LOG_DEBUG))
        list.add(SpaceItem.DIVIDER)
        list.add(
            ShowConfigItem.bool(
                "埋点悬浮窗口",
                metaKV.developerStore.getMmkv().getBoolean("key_open_shoe_event_toggle", false)
            )
        )
        list.add(SpaceItem.DIVIDER)
        list.add(ShowConfigItem.bool("显示Crash日志", BuildConfig.CRASH_SHOW))
        list.add(SpaceItem.GraySpace)
        list.add(ActionItem("安装本地Apk", 1))
        list.add(SpaceItem.DIVIDER)
        list.add(JumpItem("系统应用详情页", navId = -1, SystemAppDetailAction))
        list.add(SpaceItem.DIVIDER)
        list.add(JumpItem("应用权限管理页", navId = -1, AppPermissionAction))
        list.add(SpaceItem.DIVIDER)
        list.add(JumpItem("测试JavaCrash", navId = -1, JavaCrashAction))
        list.add(SpaceItem.DIVIDER)
        list.add(JumpItem("测试NativeCrash", navId = -1, NativeCrashAction))
        list.add(SpaceItem.GraySpace)
        // The gate starts locked while isFirstOpen is still true in the store.
        return DevEnvUiState(
            devEnvType = current,
            list = list,
            pwd = if (metaKV.developerStore.isFirstOpen) {
                Triple(true, false, "请输入密码")
            } else {
                Triple(false, true, "")
            }
        )
    }

    /**
     * Removes the first entry whose gameId matches and re-posts the same list instance; nothing
     * happens if the list is null or has no match. LiveData.setValue requires the main thread.
     */
    private val removeGameCallback: (Long, String) -> Unit = { gameId: Long, pkg: String ->
        // 移除
        gameListLiveData.value?.let { list ->
            val idx = list.indexOfFirst { it.gameId == gameId }
            if (idx >= 0) {
                list.removeAt(idx)
                gameListLiveData.value = list
            }
        }
    }

    /**
     * Any sharedState report is treated as a finished download, so progress is 1.0.
     */
    private val downloadProgressCallback = { info: MetaAppInfoEntity ->
        updateLoadPercent(info, 1.0f)
    }

    /**
     * A success is shown as 1.0, and progress events are passed through unchanged.
     */
    private val apkInstallCallback = object : GameDownloaderInteractor.EmptyDownloadCallback() {
        override fun onSucceed(
            infoEntity: MetaAppInfoEntity,
            apkFile: File,
            what: Int
        ) {
            updateLoadPercent(infoEntity, 1.0f)
        }

        override fun onProgressChanged(
            loadProgress: Float,
            apkLength: Int,
            infoEntity: MetaAppInfoEntity
        ) {
            updateLoadPercent(infoEntity, loadProgress)
        }
    }

    init {
        downloadManager.listenerBus.addCallback(apkInstallCallback)
        downloadManager.eventBus.register(removeGameCallback)
        downloadManager.sharedState.register(downloadProgressCallback)
    }

    /**
     * Four cases. A null or empty list becomes a one-item list. An unknown id is inserted at index
     * 0. A known entry not at the front is updated and moved to the front, and the whole list is
     * re-posted. The front entry is updated in place and only progressLiveData fires. For example,
     * with [A, B, C] and C at 0.5, the list becomes [C, A, B]. A later update of 0.7 for C posts
     * only (0, 0.7).
     */
    private fun updateLoadPercent(info: MetaAppInfoEntity, loadProgress: Float) {
        gameListLiveData.value.let { list ->
            if (null == list || list.isEmpty()) {
                val entity = info.toMyGameInfo().apply {
                    loadPercent = loadProgress
                }
                gameListLiveData.value = mutableListOf(entity)
                return
            }
            val pos = list.indexOfFirst { it.gameId == info.id }
            if (pos == -1) {
                val entity = info.toMyGameInfo().apply {
                    loadPercent = loadProgress
                }
                list.add(0, entity)
                gameListLiveData.value = list
                return
            }
            // Reordering needs a full list post, while an update to the front row can be sent as a
            // single-row progress event.
            if (0 != pos) {
                list[pos].loadPercent = loadProgress
                val gameInfoEntity = list.removeAt(pos)
                list.add(0, gameInfoEntity)
                gameListLiveData.value = list
                return
            }
            list[pos].loadPercent = loadProgress
            progressLiveData.value = Pair(pos, loadProgress)
        }
    }

    override fun onCleared() {
        downloadManager.listenerBus.removeCallback(apkInstallCallback)
        downloadManager.eventBus.unregister(removeGameCallback)
        downloadManager.sharedState.unregister(downloadProgressCallback)
    }

    /**
     * Any exception from the database or the icon write is caught by runCatching, and the result
     * is then null.
     */
    suspend fun generateMetaAppInfo(info: ApkInfo): MetaAppInfoEntity? {
        val result = runCatching {
            db.withTransaction {
                val appDao = db.getAppDao()
                // An app already stored under this package is returned unchanged, with no new id
                // and no icon written.
                val exists = appDao.findByPackageName(info.packageName)
                if (null != exists) {
                    Logger.logger.log("loadSdcardApk had installed")
                    return@withTransaction exists
                }
                val gameInfo = MetaAppInfoEntity(
                    packageName = info.packageName,
                    displayName = info.appName,
                    fileSize = info.fileSize
                )
                val gameDao = db.myGameDaoLazy.value
                // One fixed package always gets a fixed id instead of a generated one.
                if (info.packageName == "com.meta.game.yongchuangpre.meta") {
                    gameInfo.id = 335801L
                } else {
                    val maxId = gameDao.getMaxGameId()
                    // A null minimum counts as 0, so an empty table does not push ids below
                    // -64000. The max values are only logged.
                    val minId = gameDao.getMinGameId() ?: 0L
                    val maxInfoId = appDao.getMaxId()
                    val minInfoId = appDao.getMinId() ?: 0L
                    Logger.logger.log("loadSdcardApk minId:$minId, maxId:$maxId, maxInfoId:$maxInfoId, minInfoId:$minInfoId")
                    // New ids grow downward from -64000. With minId -64002 and minInfoId -64000,
                    // the id is -64003. With minimums of 0 and 5, the id is -64000.
                    gameInfo.id = if (minId <= -64000L || minInfoId <= -64000L) {
                        minOf(minId, minInfoId) - 1L
                    } else {
                        -64000L
                    }
                }
                gameInfo.diskApkPath = info.localPath
                // 复制图标到apk所在目录
                info.icon?.let {
                    // The icon is written next to the APK as appName-versionName-package.webp.
                    // Slashes in the name or version become underscores so they cannot form
                    // subdirectories.
                    val iconFile = File(
                        File(info.localPath).parent,
                        "${info.appName.replace('/', '_')}-${info.versionName.replace('/', '_')}-${info.packageName}.webp"
                    )
                    // A BitmapDrawable gives its bitmap directly, and other drawables are
                    // rasterised. The image is compressed as WEBP at quality 100, and use closes
                    // the stream even if compression throws.
                    FileOutputStream(iconFile).use { iconStream ->
                        if (it is BitmapDrawable) {
                            it.bitmap
                        } else {
                            it.toBitmap()
                        }.compress(Bitmap.CompressFormat.WEBP, 100, iconStream)
                    }
                    val absolutePath = iconFile.absolutePath
                    // The path always gets a leading slash, so /sdcard/a.webp becomes
                    // file:/sdcard/a.webp.
                    gameInfo.iconUrl = "file:${if (!absolutePath.startsWith('/')) "/$absolutePath" else absolutePath}"
                }
                Logger.logger.log("loadSdcardApk id:${gameInfo.id}, icon:${gameInfo.iconUrl}")
                // Upsert by id: the fixed-id case can match an existing row, which is then updated
                // instead of inserted.
                if (appDao.exists(gameInfo.id)) {
                    appDao.update(gameInfo)
                } else {
                    appDao.insert(gameInfo)
                }
                return@withTransaction gameInfo
            }
        }.getOrNull()
        return result
    }
}
