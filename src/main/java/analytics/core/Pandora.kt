/*
 * Holds the process-wide state of the analytics SDK: the application context, the config, the
 * shared manager, and lazily built resources (key-value cache, SQLite driver, user-agent store,
 * country code, install time). The cache and database providers read `config.env` and
 * `requireContext`, so `context` and `config` must be set before those values are first read.
 * `tryInit` runs once per process. In the main process with a valid config, it launches config
 * fetching, the event-consuming and sending loops, and a network listener. Other processes only
 * start monitoring and `OtherProcessInitJob`. The alias getters all return the same `manager`.
 */
package analytics.core

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import app.db.AndroidSqliteDriver
import app.db.PandoraDatabase
import app.event.BatchLooperCoroutine
import app.event.EventWrapper
import app.event.OtherProcessEventSender
import app.event.PartialFlushCoroutine
import app.event.PushLogStatisticsLooper
import app.event.SendActivationIfNeed
import app.event.SendAppLaunchIfNeed
import app.lifecycle.log.LifecycleLogger
import app.net.KeyValueStore
import app.net.LogUtil
import app.net.MmkvStorage
import app.net.UserAgentStore
import com.meta.pandora.data.entity.Event
import com.meta.pandora.data.entity.Params
import crash.CrashReporter
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
object Pandora {

    /**
     * Set by the host before use; `requireContext` checks it, but `CountryCodeProvider` and
     * `InstallTimeProvider` read it directly and throw `UninitializedPropertyAccessException` if
     * it is unset.
     */
    lateinit var context: Application
    /**
     * Cached formatter reused by `formatDate`; it is a public var, so `formatDate` checks its
     * pattern before trusting it.
     */
    var dateFormat: SimpleDateFormat? = null
    /**
     * Each provider object runs only on the first `.value` read, under Kotlin's default
     * synchronized lazy, and the result is kept for the process lifetime.
     */
    val cacheLazy = lazy(CacheStoreProvider)
    val dbLazy = lazy(DatabaseProvider)
    val storeLazy = lazy(StoreProvider)
    /**
     * Must be assigned before `cacheLazy` or `dbLazy` is read, because their providers branch on
     * `config.env`.
     */
    lateinit var config: PandoraConfig

    val ioDispatcher = Dispatchers.IO

    /**
     * Computed once, so a failure or empty value at first read stays for the whole process.
     */
    val countryCodeLazy = lazy(CountryCodeProvider)
    val installTimeLazy = lazy(InstallTimeProvider)

    val cache: KeyValueStore
        get() = cacheLazy.value

    val requireContext: Context
        get() {
            // Turns a missing `init` into a clear message instead of the generic lateinit
            // exception.
            if (!this::context.isInitialized) {
                throw IllegalStateException("call Pandora.init() first")
            }
            return context
        }

    /**
     * Produces eight digits (four for the year, then two each for month and day) with no
     * separators, using the JVM default time zone and locale.
     */
    fun formatDate(timestamp: Long): String {
        var format = dateFormat
        // Rebuilds and caches the formatter when none exists yet or when another caller replaced
        // it with a different pattern.
        if (format == null || format.toPattern() != "yyyyMMdd") {
            format = SimpleDateFormat("yyyyMMdd")
            dateFormat = format
        }
        return format.format(Date(timestamp))
    }

    object CacheStoreProvider : Function0<KeyValueStore> {
        override fun invoke(): KeyValueStore {
            // Environment ordinals 0, 1 and 2 map to separate cache files, so the environments
            // never share data; any other ordinal throws, and reordering the enum constants would
            // switch files.
            val name = when (config.env.ordinal) {
                0 -> "pandora_cache"
                1 -> "pandora_cache_pre"
                2 -> "pandora_cache_test"
                else -> throw NoWhenBranchMatchedException()
            }
            if (LogUtil.getInstance().isDebugEnabled) {
                LogUtil.getLogger().e(LogUtil.TAG, "use local cache:$name")
            }
            return MmkvStorage(requireContext, name)
        }
    }

    object DatabaseProvider : Function0<AndroidSqliteDriver> {
        override fun invoke(): AndroidSqliteDriver {
            // Uses the same ordinal mapping as the cache, giving each environment its own database
            // file built from `PandoraDatabase.Schema`.
            val name = when (config.env.ordinal) {
                0 -> "pandora"
                1 -> "pandora_pre"
                2 -> "pandora_test"
                else -> throw NoWhenBranchMatchedException()
            }
            if (LogUtil.getInstance().isDebugEnabled) {
                LogUtil.getLogger().e(LogUtil.TAG, "use local db:$name")
            }
            return AndroidSqliteDriver(
                PandoraDatabase.Schema,
                requireContext,
                name,
            )
        }
    }

    object StoreProvider : Function0<UserAgentStore> {
        override fun invoke(): UserAgentStore {
            // Reading `store` therefore also forces `cacheLazy`, and with it the `config.env`
            // check.
            return UserAgentStore(requireContext, cache)
        }
    }

    object CountryCodeProvider : Function0<String> {
        override fun invoke(): String {
            // Any failure, such as a missing service or a failed cast, yields an empty string
            // rather than an exception.
            val countryCode = try {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                telephonyManager.networkCountryIso
            } catch (t: Throwable) {
                ""
            }
            if (LogUtil.getInstance().isDebugEnabled) {
                LogUtil.getLogger().e(LogUtil.TAG, "country code:$countryCode")
            }
            return countryCode
        }
    }

    object InstallTimeProvider : Function0<Long> {
        override fun invoke(): Long {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // Time of the last install or update in epoch milliseconds, not the first install.
            return pi.lastUpdateTime
        }
    }


    /**
     * Renames the JVM accessors so they do not clash with the explicit
     * `getGlobalConfigRepo`/`setGlobalConfigRepo` functions, which would otherwise have the same
     * signatures.
     */
    @get:JvmName("globalConfigRepoValue")
    @set:JvmName("globalConfigRepoValue")
    internal lateinit var globalConfigRepo: CrashReporter

    lateinit var otherProcessEventSender: OtherProcessEventSender

    lateinit var pageLogger: LifecycleLogger

    val manager = PandoraManager()
    /**
     * Must be set before `tryInit`, because it selects the main-process or other-process start
     * path.
     */
    var isMainProcess: Boolean = false

    /**
     * Set before any work, so later calls return at once even if the first call found the config
     * invalid and started nothing.
     */
    var started = false

    fun getValue(kind: Any?, name: String): Any? {
        return manager.getAbTestValue(kind, name)
    }

    /**
     * 构建事件（未发送），用于其他需要处理的场景
     */
    fun createEventRecord(event: Event): EventWrapper {
        // Builds the event data with fresh `Params` of the event's kind; the wrapper holds the
        // channel and manager, but nothing is queued here.
        val data = manager.buildEventData(event, Params(event.kind))
        return EventWrapper(data, manager.eventChannel, manager)
    }

    // The names callers use for the core, the config and the facade's calls.
    val core get() = manager
    val instance get() = manager
    val tracker get() = manager
    val analyticsClient get() = manager
    val store: UserAgentStore get() = storeLazy.value
    val dispatcher get() = ioDispatcher

    fun getGlobalConfig(): PandoraConfig = config

    /**
     * Returns null instead of throwing when no repository has been set.
     */
    internal fun getGlobalConfigRepo(): CrashReporter? = if (::globalConfigRepo.isInitialized) globalConfigRepo else null

    internal fun setGlobalConfigRepo(repo: CrashReporter) {
        globalConfigRepo = repo
    }

    fun isPageLoggerInitialized() = ::pageLogger.isInitialized

    /** Called before crash params are written; the SDK needs nothing more set up by then. */
    fun init() {}

    fun getAbConfig(kind: Any?, name: String): Any? = getValue(kind, name)

    fun createEvent(event: Event): EventWrapper = createEventRecord(event)

    fun event(event: Event): EventWrapper = createEventRecord(event)

    fun send(event: Event): EventWrapper = createEventRecord(event)

    fun send(event: Event, params: (Params.() -> Unit)?) = manager.send(event, params)

    fun tryInit() {
        if (started) return
        started = true
        if (isMainProcess) {
            val startTime = System.currentTimeMillis()
            // With an invalid config nothing is launched and `onInitFinished` is never called, yet
            // `started` stays true.
            if (manager.isConfigValid(manager.config)) {
                manager.launch { manager.configRepository.fetchConfig() }
                if (manager.config.conditionalInitEnabled) {
                    manager.launch { ConditionalInitJob(manager).execute() }
                }
                if (manager.config.monitorEnabled) {
                    manager.monitorHandler.start()
                }
                val internalEventSender = manager.internalEventSender
                val configRepository = manager.configRepository
                val eventDataDao = manager.eventDataDao
                // The launch, activation and log-statistics tasks run in the internal sender's own
                // scope, not in the manager's.
                val internalScope = internalEventSender.scope
                internalScope.launch { SendAppLaunchIfNeed(internalEventSender)() }
                internalScope.launch { SendActivationIfNeed(internalEventSender)() }
                internalScope.launch {
                    PushLogStatisticsLooper(eventDataDao, internalEventSender, configRepository)()
                }
                manager.launch { ConsumeEventJob(manager).execute() }
                manager.launch { ConsumeEventBatchJob(manager).execute() }
                manager.launch { CollectMonitorJob(manager).execute() }
                val eventSender = manager.eventSender
                if (LogUtil.isDebugEnabled()) {
                    LogUtil.d(LogUtil.TAG, "start batch send looper")
                }
                // The batch looper receives the sender's coroutine scope as its argument; the
                // partial flush runs alongside it.
                eventSender.launch { BatchLooperCoroutine(eventSender)(this) }
                eventSender.launch { PartialFlushCoroutine(eventSender)() }
                // The jobs above are launched, not awaited, so the measured time covers only
                // scheduling them.
                manager.onInitFinished(startTime)

                // 仅在初始化成功后监听网络变化
                MainScope().launch(Dispatchers.IO) {
                    // Without the network-state permission, no listener is registered and nothing
                    // is logged.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        if (LogUtil.isDebugEnabled()) {
                            LogUtil.d(LogUtil.TAG, "register network change listener")
                        }
                        val connectivityManager =
                            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val networkListener = NetworkChangeListener()
                        try {
                            // On API 24 and later it tracks only the default network; older
                            // versions use a request with the builder's default capabilities.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                connectivityManager.registerDefaultNetworkCallback(networkListener)
                            } else {
                                connectivityManager.registerNetworkCallback(
                                    NetworkRequest.Builder().build(),
                                    networkListener
                                )
                            }
                        } catch (e: Exception) {
                            // Registration failures are swallowed and only logged when debug
                            // logging is on.
                            if (LogUtil.isDebugEnabled()) {
                                LogUtil.e(LogUtil.TAG, e.toString())
                            }
                        }
                    }
                }
            }
        } else {
            // The other-process path skips config fetching, event senders and the network
            // listener.
            val startTime = System.currentTimeMillis()
            if (manager.isConfigValid(manager.config)) {
                if (manager.config.monitorEnabled) {
                    manager.monitorHandler.start()
                }
                manager.launch { OtherProcessInitJob(manager).execute() }
                manager.onInitFinished(startTime)
            }
        }
    }
}
