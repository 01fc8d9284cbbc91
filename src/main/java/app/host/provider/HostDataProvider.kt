/*
 * Lets a game-side process exchange data with a host app through the host's content provider,
 * using queries on assist URIs, ContentResolver.call and content observers. Each entry point first
 * checks that the host is installed and its signature passes; otherwise it yields null or a
 * fallback value. Data pushed by the host is parsed from cursors and persisted in the key-value
 * store together with a version tag. The in-memory copies of build config, device, installation
 * and account data reload whenever the store's tag moves past the cached one. One observer per
 * path is kept in a shared map so that callbacks can be added and removed later.
 */
package app.host.provider

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import app.download.IntermodalInteractor
import app.cursor.getBooleanByName
import app.cursor.getIntByName
import app.cursor.getLongByName
import app.cursor.getStringByName
import app.kvstore.KvStores
import brilaria.delegate.GameInstallHelper
import assist.provider.HostAssist
import app.assist.bridge.HostValidator
import app.ktx.lazyFast
import app.net.Logger
import app.util2.GsonUtils
import com.google.gson.reflect.TypeToken
import com.meta.box.assist.library.model.AccountData
import com.meta.box.assist.library.model.BuildConfigData
import com.meta.box.assist.library.model.CursorResult
import com.meta.box.assist.library.model.DeviceData
import com.meta.box.assist.library.model.InstallationData
import java.util.Arrays
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.context.GlobalContext

object HostDataProvider {

    /**
     * The store is fetched from the Koin global context on first use, so Koin must be started
     * before any getter here touches it.
     */
    private val storeLazy = lazyFast {
        GlobalContext.get().get<KvStores>()
    }
    /**
     * The IO scope runs observer callbacks off the main thread and is handed out to callers
     * through getScope.
     */
    private val scopeLazy = lazyFast {
        CoroutineScope(Dispatchers.IO)
    }
    /**
     * This handler is passed to each content observer, so onChange is delivered on the main
     * looper.
     */
    private val mainHandlerLazy = lazyFast {
        Handler(Looper.getMainLooper())
    }

    /**
     * Holds one observer per path string, guarded by synchronized(observers). observeUri adds
     * entries and removePayObserver removes them.
     */
    private val observers = hashMapOf<String, HostDataContentObserver>()
    /**
     * Application context from the most recent registration, kept so removePayObserver can
     * unregister without being given a context.
     */
    private var observerContext: Context? = null

    private val scope by scopeLazy
    private val mainHandler by mainHandlerLazy
    private val store by storeLazy

    @JvmName("getStoreInstance")
    fun getStore(): KvStores = store

    @JvmName("getScopeInstance")
    fun getScope(): CoroutineScope = scope

    /**
     * Tells the host that the game was played for playedMs more milliseconds.
     */
    fun updatePlayedTimeCache(context: Context, gamePkg: String, gameId: Long, playedMs: Long) {
        // The query is used only as a one-way message to the host: the cursor is closed at once
        // and any failure is swallowed by runCatching.
        val path = "updatePlayedTime?metaapp_assist_pkg_key=$gamePkg&metaapp_assist_game_id_key=$gameId&playedTime=$playedMs"
        runCatching { queryCursor(context, HostAssist.getAssistUri(path))?.close() }
    }

    /**
     * Fans a single registered ContentObserver out to many callbacks, so repeated observeUri calls
     * for one path share one registration.
     */
    class HostDataContentObserver(private val uri: Uri) : ContentObserver(mainHandler) {
        private val callbacks: MutableList<() -> Unit> = arrayListOf()

        fun addCallback(callback: () -> Unit) {
            synchronized(this.callbacks) {
                // Duplicates are detected with equals, so the same lambda instance registered
                // twice is still called only once per change.
                if (!this.callbacks.contains(callback)) {
                    this.callbacks.add(callback)
                }
            }
        }

        fun removeCallback(callback: () -> Unit) {
            synchronized(this.callbacks) {
                this.callbacks.remove(callback)
            }
        }

        /**
         * removePayObserver reads this to decide when the observer itself can be unregistered and
         * dropped from the map.
         */
        fun hasNoCallbacks(): Boolean {
            synchronized(this.callbacks) {
                return this.callbacks.isEmpty()
            }
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            Logger.d("HostDataContentObserver onChange $uri")
            // Callbacks run on the IO scope while the list lock is held. An addCallback or
            // removeCallback made during a run blocks until every callback has finished.
            scope.launch {
                synchronized(this@HostDataContentObserver.callbacks) {
                    this@HostDataContentObserver.callbacks.forEach {
                        it.invoke()
                    }
                }
            }
        }
    }

    @SuppressLint("Recycle")
    fun queryCursor(context: Context, uri: Uri): Cursor? {
        // Returns null without querying when the host is missing or its signature check fails.
        // Exceptions from the query are also turned into null, so callers must close a non-null
        // cursor themselves.
        return if (HostValidator.isHostInstalled(context) && HostValidator.checkHostSignature(context)) {
            runCatching {
                context.contentResolver.query(uri, null, null, null, null)
            }.getOrNull()
        } else {
            null
        }
    }

    @SuppressLint("Recycle")
    fun queryWithBlock(context: Context, urlPath: String, block: (Cursor?) -> Unit): Uri? {
        // The block is invoked exactly once on every return path, with null whenever there is no
        // cursor. The returned URI is non-null only when a query was actually attempted.
        if (!HostValidator.isHostInstalled(context) || !HostValidator.checkHostSignature(context)) {
            block.invoke(null)
            return null
        }
        if (urlPath.isEmpty()) {
            block.invoke(null)
            return null
        }
        val uri = HostAssist.getAssistUri(urlPath)
        val result = runCatching {
            context.contentResolver.query(uri, null, null, null, null)
        }.getOrNull()
        // The URI is still returned when the query yields null, so observeUri can watch the path
        // even if the host had nothing to give.
        if (result == null) {
            block.invoke(null)
            return uri
        }
        // Exceptions thrown by the block are logged here, and the cursor is closed in finally
        // whether or not the block succeeds.
        try {
            block.invoke(result)
        } catch (e: Exception) {
            Logger.e(e)
        } finally {
            runCatching {
                result.close()
            }
        }
        return uri
    }

    fun observeUri(context: Context, path: String, uri: Uri?, callback: () -> Unit) {
        // A null URI means queryWithBlock never queried, either because the host is invalid or
        // because the path is empty, so nothing is registered.
        if (uri == null) {
            return
        }
        synchronized(observers) {
            val observer = observers[path]
            if (observer == null) {
                val newObserver = HostDataContentObserver(uri)
                newObserver.addCallback(callback)
                observerContext = context.applicationContext ?: context
                // notifyForDescendants is true, so changes on child URIs of the registered URI
                // also trigger this observer.
                context.contentResolver.registerContentObserver(uri, true, newObserver)
                observers[path] = newObserver
            } else {
                // Later registrations for an existing path only add the callback. The URI passed
                // in is ignored, and the first one registered stays in effect.
                observer.addCallback(callback)
            }
        }
    }

    /**
     * Each cached field is paired with the store version tag it was loaded at. A getter reloads
     * when the store's tag is larger.
     */
    internal var buildConfigVersion = 0L
    internal var buildConfigData: BuildConfigData? = null

    /**
     * The first call loads under a double-checked lock. Later calls compare tags; for example, a
     * cached version of 3 against a stored tag of 4 reloads the data and sets the cached version
     * to 4.
     */
    fun getBuildConfigData(): BuildConfigData {
        val latestVersionTag = store.idStore.lastUpdateBuildConfigDataVersion
        val result = if (buildConfigData == null) {
            synchronized(this) {
                if (buildConfigData == null) {
                    buildConfigVersion = latestVersionTag
                    buildConfigData = store.idStore.buildConfigData
                }
            }
            buildConfigData!!
        } else {
            if (buildConfigVersion < latestVersionTag) {
                buildConfigVersion = latestVersionTag
                buildConfigData = store.idStore.buildConfigData
            }
            buildConfigData!!
        }
        return result
    }

    internal var deviceVersion = 0L
    internal var deviceData: DeviceData? = null

    /**
     * Uses the same versioned caching as getBuildConfigData, reading the device tag and data from
     * the store.
     */
    fun getDeviceData(): DeviceData {
        val latestVersionTag = store.idStore.lastUpdateDeviceDataVersion
        val result = if (deviceData == null) {
            synchronized(this) {
                if (deviceData == null) {
                    deviceVersion = latestVersionTag
                    deviceData = store.idStore.deviceData
                }
            }
            deviceData!!
        } else {
            if (deviceVersion < latestVersionTag) {
                deviceVersion = latestVersionTag
                deviceData = store.idStore.deviceData
            }
            deviceData!!
        }
        return result
    }

    internal var installationVersion = 0L
    internal var installationData: InstallationData? = null

    /**
     * Uses the same versioned caching as getBuildConfigData, reading the installation tag and data
     * from the store.
     */
    fun getInstallationData(): InstallationData {
        val latestVersionTag = store.idStore.lastUpdateInstallationDataVersion
        val result = if (installationData == null) {
            synchronized(this) {
                if (installationData == null) {
                    installationVersion = latestVersionTag
                    installationData = store.idStore.installationData
                }
            }
            installationData!!
        } else {
            if (installationVersion < latestVersionTag) {
                installationVersion = latestVersionTag
                installationData = store.idStore.installationData
            }
            installationData!!
        }
        return result
    }

    internal var accountVersion = 0L
    internal var accountData: AccountData? = null

    fun getAccountData(): AccountData {
        val latestVersionTag = store.idStore.lastUpdateAccountDataVersion
        val result = if (accountData == null) {
            synchronized(this) {
                if (accountData == null) {
                    accountVersion = latestVersionTag
                    accountData = store.idStore.accountData
                }
            }
            accountData!!
        } else {
            // Unlike the other getters, the refresh check runs under the lock, so it cannot
            // interleave with the write made in registerAccountObserver.
            synchronized(this) {
                if (accountVersion < latestVersionTag) {
                    accountVersion = latestVersionTag
                    accountData = store.idStore.accountData
                }
                accountData!!
            }
        }
        return result
    }

    fun registerAccountObserver(application: Application, fromObserve: Boolean) {
        // Queries the host's account path and parses its first row. The data is written to the
        // store and memory cache under a freshly bumped tag, and the URI is returned for
        // observing.
        val uri = queryWithBlock(application, "account") { result ->
            val hasIsUnlimitedAdFree = result?.columnNames?.contains("isUnlimitedAdFree") ?: false
            // A null or empty cursor yields no AccountData, and the method then returns early
            // without touching the store or cache.
            val parsedResult: AccountData? = if (result != null && result.count > 0) {
                try {
                    if (HostAssist.isDebug) {
                        Logger.d("DataProvider read columns:" + Arrays.toString(result.columnNames))
                    }
                    result.moveToFirst()
                    AccountData(
                        result.getStringByName("token"),
                        result.getStringByName("uuid"),
                        result.getStringByName("sessionId"),
                        result.getStringByName("nickname"),
                        result.getStringByName("avatar"),
                        result.getBooleanByName("isLock"),
                        result.getIntByName("userStatus"),
                        result.getBooleanByName("isGuest"),
                        result.getBooleanByName("isOpenAdFreeToggle"),
                        result.getIntByName("adFreeCountOneDay"),
                        result.getLongByName("userAdPrivilegeEndTime"),
                        result.getStringByName("removeAdTypeStr"),
                        result.getIntByName("adFreeUsedCount"),
                        result.getStringByName("downloadStrategy"),
                        result.getBooleanByName("isHealGameOpen"),
                        result.getBooleanByName("isBindIdCard"),
                        result.getIntByName("age"),
                        result.getBooleanByName("isUnlimitedAdFree"),
                    )
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                } finally {
                    runCatching {
                        result.close()
                    }
                }
            } else {
                runCatching {
                    result?.close()
                }
                null
            }
            if (parsedResult == null) {
                Logger.w("AccountData get Null")
                return@queryWithBlock
            }
            // 将更新数据存储到MMKV
            synchronized(this@HostDataProvider) {
                // The stored tag is increased by one and the cached version is set to that same
                // value. This keeps getAccountData from reloading what was just written and lets
                // other readers of the store see the change.
                val versionTag = store.idStore.lastUpdateAccountDataVersion + 1L
                store.idStore.lastUpdateAccountDataVersion = versionTag
                store.idStore.accountData = parsedResult
                // 内存存储新数据
                accountVersion = versionTag
                accountData = parsedResult
            }
            Logger.d("AccountData version:$accountVersion - $parsedResult")
            Logger.d("AccountData hasIsUnlimitedAdFree:$hasIsUnlimitedAdFree")
            // 宿主未返回isUnlimitedAdFree列时交由IntermodalInteractor处理
            if (!hasIsUnlimitedAdFree) {
                GlobalContext.get().get<IntermodalInteractor>().fetchAdFreeStatus(parsedResult)
            }
        }
        // Only the outer call registers an observer. The callback re-runs this method with
        // fromObserve false, so each change re-reads the account data without adding more
        // observers.
        if (fromObserve) {
            observeUri(application, "account", uri) {
                registerAccountObserver(application, false)
            }
        }
    }

    /**
     * Runs ContentResolver.call on the IO dispatcher, using the base assist URI, the method name,
     * the action as the argument and the bundle as extras. Any failure yields null, as does an
     * invalid host.
     */
    suspend fun callHostMainProcess(context: Context, action: String, bundle: Bundle?): Any? {
        if (!HostValidator.isHostInstalled(context) || !HostValidator.checkHostSignature(context)) {
            Logger.w("callHostMainProcess host invalid")
            return null
        }
        Logger.d("callHostMainProcess $action")
        val result = withContext(Dispatchers.IO) {
            runCatching {
                context
                    .contentResolver
                    .run {
                        this.call(
                            HostAssist.getAssistUri(null),
                            "dispatchCallMethodByAction",
                            action,
                            bundle,
                        )
                    }
            }.getOrNull()
        }
        return result
    }

    suspend fun notifyInstallStatusChanged(context: Application, packageName: String, gameId: Long, isInstalled: Boolean) {
        // Install extras are looked up only for an install; on uninstall the extras key is put
        // with a null value.
        val extras = if (isInstalled) {
            GameInstallHelper.provideHelper().queryInstallExtras(packageName)
        } else {
            null
        }
        val bundle = Bundle().also {
            it.putString("metaapp_assist_pkg_key", packageName)
            it.putLong("metaapp_assist_game_id_key", gameId)
            it.putString("metaapp_assist_extras_key", extras)
            it.putBoolean("metaapp_assist_boolean_extras_key", isInstalled)
        }
        callHostMainProcess(
            context,
            "triggerInstallStatusChanged",
            bundle,
        )
    }

    /**
     * Each rule that denies ad removal returns false early. If none applies, the result is true
     * when unlimited ad-free is set or at least one free use per day remains.
     */
    fun isRemoveAdByGame(accountData: AccountData, gamePackageName: String, gameString: String): Boolean {
        Logger.d("ad_free_isRemoveAdByGame %s %s", gamePackageName, gameString)
        if (!accountData.isOpenAdFreeToggle) {
            return false
        }
        // The end time is compared in seconds. For example, an end time of 1000 with the clock at
        // 1_000_500 ms gives 1000, which is not less, so the check passes.
        if (accountData.userAdPrivilegeEndTime < System.currentTimeMillis() / 1000) {
            return false
        }
        if (accountData.removeAdTypeSet.isEmpty()) {
            return false
        }
        if (!accountData.removeAdTypeSet.contains(gameString)) {
            return false
        }
        val blockGameSet = store.idStore.mmkv.getString("assist_block_ad_game", "")
        // A parse failure is logged and leaves the map null, which skips the per-package block
        // check below.
        val blockGameMap = try {
            GsonUtils.gson.fromJson<HashMap<String, Any>>(
                blockGameSet,
                object : TypeToken<HashMap<String, Any>>() {}.type
            )
        } catch (e: Exception) {
            Logger.e(e)
            null
        }
        if (blockGameMap?.containsKey(gamePackageName) == true) {
            return false
        }
        // The stored set is cast to HashSet, so this relies on the store returning that concrete
        // type.
        val blockAdTypeSet = store.idStore.mmkv.getStringSet("assist_block_ad_type", hashSetOf()) as HashSet<String>
        if (blockAdTypeSet.contains(gameString)) {
            return false
        }
        // Unlimited ad-free status can come from either the account row or the flag held in the
        // store.
        val unlimitedAdFree = accountData.isUnlimitedAdFree || store.idStore.isUnlimitedAdFree
        return unlimitedAdFree || accountData.adFreeCountOneDay >= 1
    }

    fun buildRealNameUrl(gameId: Long, appPkg: String, isOnline: Boolean, pid: Int): String {
        return "realName?metaapp_assist_pkg_key=$appPkg&metaapp_assist_game_id_key=$gameId&metaapp_assist_pid_key=$pid&metaapp_assist_boolean_extras_key=$isOnline"
    }

    fun checkGameRealNameDialog(
        context: Application,
        gamePkg: String,
        gameId: Long,
        isOnline: Boolean,
    ): Triple<Int, String, Long> {
        // A null cursor from an invalid host is still handed to CursorResult.fromCursor. A throw
        // from it lands in the catch and returns the fallback triple.
        val result = queryCursor(
            context,
            HostAssist.getAssistUri(
                buildRealNameUrl(gameId, gamePkg, isOnline, Process.myPid())
            )
        )
        try {
            val cursorResult = CursorResult.fromCursor(result)
            Logger.d("checkGameRealNameDialog ${cursorResult.code}, ${cursorResult.message}, ${cursorResult.argInt}, ${cursorResult.argLong}, ${cursorResult.argStr}")
            // Any code other than 200 gives the same fallback triple as an exception, so callers
            // cannot tell a host error from a parse failure.
            return if (cursorResult.code != 200) {
                Triple(3, "", 0L)
            } else {
                Triple(cursorResult.argInt, cursorResult.argStr, cursorResult.argLong)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.error(e, "checkGameRealNameDialog error")
            return Triple(3, "", 0L)
        } finally {
            // The cursor is closed on every path, and the safe call handles the case where
            // queryCursor returned null.
            runCatching {
                result?.close()
            }
        }
    }

    fun buildGuideLoginUrl(pid: Int, appPkg: String, gameId: Long): String {
        return "guideLogin?metaapp_assist_pkg_key=$appPkg&metaapp_assist_game_id_key=$gameId&metaapp_assist_pid_key=$pid"
    }

    /**
     * Follows the same query, 200-check, fallback and close pattern as checkGameRealNameDialog,
     * using the guide-login path.
     */
    fun checkLoginGuideDialog(
        context: Application,
        gamePkg: String,
        gameId: Long,
    ): Triple<Int, String, Long> {
        val result = queryCursor(
            context,
            HostAssist.getAssistUri(
                buildGuideLoginUrl(Process.myPid(), gamePkg, gameId)
            )
        )
        try {
            val cursorResult = CursorResult.fromCursor(result)
            Logger.d("checkLoginGuideDialog ${cursorResult.code}, ${cursorResult.message}, ${cursorResult.argInt}, ${cursorResult.argLong}, ${cursorResult.argStr}")
            return if (cursorResult.code != 200) {
                Triple(3, "", 0L)
            } else {
                Triple(cursorResult.argInt, cursorResult.argStr, cursorResult.argLong)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.error(e, "checkLoginGuideDialog error")
            return Triple(3, "", 0L)
        } finally {
            runCatching {
                result?.close()
            }
        }
    }

    /**
     * The built string also serves as the observers map key. For example, "a.b" and "X1" give
     * loopQueryPay?metaapp_assist_pkg_key=a.b&orderCode=X1, so pay observers must be registered
     * with exactly this path.
     */
    fun buildLoopQueryPayUrl(appPkg: String, orderCode: String): String {
        return "loopQueryPay?metaapp_assist_pkg_key=$appPkg&orderCode=$orderCode"
    }

    fun removePayObserver(callback: () -> Unit, gamePkg: String, orderCode: String) {
        synchronized(observers) {
            val key = buildLoopQueryPayUrl(gamePkg, orderCode)
            val observer = observers[key] ?: return
            observer.removeCallback(callback)
            // The ContentObserver is unregistered and dropped from the map only once its last
            // callback is gone, so other waiters on the same order keep receiving changes.
            if (observer.hasNoCallbacks()) {
                observers.remove(key)
                runCatching {
                    observerContext?.contentResolver?.unregisterContentObserver(observer)
                }
            }
        }
    }
}
