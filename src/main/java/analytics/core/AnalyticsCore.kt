/*
 * Holds the SDK's runtime state and turns caller events into EventData for the event pipeline.
 * Setup has two phases tracked by initState. markPreInitialized and preInitialize store the
 * config, pick the session id, and create the internal sender and, when enabled, the A/B test
 * manager. markInitialized then moves to the fully initialized state, while the event cache,
 * sender, remote config and monitor handler are assigned from outside through the alias
 * properties. send builds a stamped EventData and hands it to EventWrapper with eventChannel, and
 * network monitors created here report into monitorChannel, which consumeMonitorEvents drains.
 */
package analytics.core

import android.os.SystemClock
import app.config.ConfigRepository
import app.event.EventSender
import app.event.EventStore
import app.event.EventWrapper
import app.event.InternalEventSender
import app.net.parseOrDefault
import app.net.HeaderBuilder
import app.net.LogUtil
import abtest.ABTestManager
import com.meta.pandora.data.entity.Event
import com.meta.pandora.data.entity.EventData
import com.meta.pandora.data.entity.Params
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import monitor.MonitorHandler
import monitor.MonitorImpl
import java.util.UUID
import kotlin.coroutines.CoroutineContext

class AnalyticsCore : CoroutineScope {

    companion object {
        /**
         * The three states are ordered, so markPreInitialized can test with >= to cover both
         * pre-init and full init.
         */
        const val INIT_STATE_UN_INITED = 0
        const val INIT_STATE_PRE_INITED = 1
        const val INIT_STATE_INITED = 2

        /**
         * Lets code that holds a core reference build EventData through the companion, with the
         * same checks as the member version, including the throw before preInitialize.
         */
        internal fun buildEventData(core: AnalyticsCore, event: Event, params: Params?) =
            core.buildEventData(event, params)
    }

    /**
     * Backs coroutineContext below, so a launch on this core without its own context runs on the
     * SDK IO dispatcher.
     */
    private val coroutineScope = CoroutineScope(SdkEnvironment.ioDispatcher)

    /**
     * Taken once at construction from the monotonic clock, so it measures time since the core was
     * created and is unaffected by wall-clock changes.
     */
    val startTimeMillis = SystemClock.elapsedRealtime()

    // 队列消费
    internal val eventChannel: Channel<EventData> = Channel()
    /**
     * Both channels use the default Channel() capacity, which is rendezvous: a sender suspends
     * until a consumer, such as consumeMonitorEvents for this one, takes the item.
     */
    private val monitorChannel: Channel<MonitorData> = Channel()

    lateinit var config: PandoraConfig

    /**
     * Volatile, so a state written by markPreInitialized or markInitialized on one thread is
     * visible to the others.
     */
    @Volatile
    private var initState = INIT_STATE_UN_INITED
    internal var preInitDone = true

    internal lateinit var monitorHandler: MonitorHandler
    internal var eventCache: EventStore? = null
    internal var eventManager: EventSender? = null
    var abTestManager: ABTestManager? = null
    internal var remoteConfigProvider: ConfigRepository? = null

    /**
     * Lazy, so DeviceProfile is built only on first access through commonParams.
     */
    internal val paramsProvider = lazy { DeviceProfile() }

    /**
     * Renaming the JVM getter keeps it from colliding with the getInternalEventSender() function
     * declared below.
     */
    @get:JvmName("internalEventSenderValue")
    internal lateinit var internalEventSender: InternalEventSender
    /**
     * Assigned by initSession, which preInitialize calls right after storing config, so a set
     * config normally implies a session id here.
     */
    private lateinit var sessionId: String

    /**
     * Registers this instance with both static holders as soon as it is constructed. The
     * suppression acknowledges that this escapes before construction finishes.
     */
    init {
        @Suppress("LeakingThis") PandoraBridge.pandoraManager = this
        @Suppress("LeakingThis") PandoraFlags.pandoraManager = this
    }

    /**
     * Suspends for as long as monitorChannel stays open, passing each MonitorData to a
     * MonitorResultCollector wrapping monitorHandler. monitorHandler must be assigned first, or
     * the lateinit access throws. A flow from consumeAsFlow can be collected only once.
     */
    internal suspend fun consumeMonitorEvents() {
        if (LogUtil.isDebugEnabled) {
            LogUtil.logger.warn(LogUtil.TAG, "MonitorHandler start consume event")
        }
        monitorChannel.consumeAsFlow().collect(MonitorResultCollector(monitorHandler))
    }

    /**
     * Requires preInitialize to have run: config is checked, then sessionId is read. Null params
     * make both isImmediately and withAllCache false. Each call gets a random UUID plus wall-clock
     * and elapsed times, so two events built in the same millisecond still differ by uuid.
     */
    internal fun buildEventData(event: Event, params: Params?): EventData {
        if (!::config.isInitialized) {
            throw RuntimeException("pandora not preInit yet")
        }

        val session = sessionId
        val report = params?.isImmediately ?: false
        val all = params?.isWithAllCache ?: false

        return EventData(
            event = event,
            uuid = UUID.randomUUID().toString(),
            timestamp = System.currentTimeMillis(),
            sessionId = session,
            elapsedRealtime = SystemClock.elapsedRealtime(),
            params = params,
            isImmediately = report,
            withAllCache = all,
        )
    }

    /**
     * Returns false without any change only when the state is already INITED. From UN_INITED or
     * PRE_INITED it sets INITED and returns true. Also exposed as isConfigValid.
     */
    internal fun markInitialized(config: PandoraConfig): Boolean {
        if (initState == INIT_STATE_INITED) {
            if (LogUtil.isDebugEnabled) {
                LogUtil.logger.warn(
                    LogUtil.TAG,
                    "already initialized in ${config.env.name}"
                )
            }
            return false
        }
        initState = INIT_STATE_INITED
        return true
    }

    /**
     * Only a call from UN_INITED moves to PRE_INITED and returns true. Because of the >= test, a
     * repeat call after pre-init or full init returns false. Also exposed as shouldInit.
     */
    internal fun markPreInitialized(config: PandoraConfig): Boolean {
        if (initState >= INIT_STATE_PRE_INITED) {
            if (LogUtil.isDebugEnabled) {
                LogUtil.logger.warn(
                    LogUtil.TAG,
                    "already pre initialized in ${config.env.name}"
                )
            }
            return false
        }
        initState = INIT_STATE_PRE_INITED
        return true
    }

    /**
     * Only queues a request. trySend does not suspend and its result is ignored, so a full or
     * closed flushChannel means no flush happens. Before eventManager is assigned, the method just
     * logs and returns.
     */
    internal fun flushEvents() {
        val manager = eventManager
        if (manager == null) {
            if (LogUtil.isDebugEnabled) {
                LogUtil.logger.info(LogUtil.TAG, "pandora not init yet!!!")
            }
            return
        }
        manager.flushChannel.trySend(EventSender.FlushType.All)
    }

    /**
     * Throws when no ABTestManager exists. The key is looked up under holder.lock, and an absent
     * key yields the default. A joined experiment (has_join == 1) returns its val parsed against
     * the default. Otherwise the method joins it: a has_join = 1 copy replaces the entry, a
     * snapshot of all tests is saved, the vid goes into both joined sets, and the join is reported
     * asynchronously before the parsed value is returned.
     */
    internal fun getAbTestValue(default: Any?, key: String): Any? {
        val manager =
            abTestManager ?: throw IllegalStateException("neither ABTest nor FeatureFlag enabled")
        val holder = manager.abTestHolder
        holder.lock.lock()
        val abTest = try {
            holder.abTests[key]
        } finally {
            holder.lock.unlock()
        }
        val (value, matched) = if (abTest == null) {
            Pair(default, false)
        } else {
            if (LogUtil.isDebugEnabled) {
                LogUtil.logger.warn(LogUtil.TAG, "found key:$key in abtest config: $abTest")
            }

            // 该实验是用户已加入则直接返回，否则记录并加入实验组
            if (abTest.has_join == 1) {
                Pair(parseOrDefault(key, abTest.`val`, default), true)
            } else {
                if (LogUtil.isDebugEnabled) {
                    LogUtil.logger.warn(LogUtil.TAG, "join abtest:$abTest")
                }

                // 标记为已加入并保存到本地，同时记录加入的实验组
                val copy = abTest.copy(has_join = 1)
                holder.lock.lock()
                try {
                    holder.abTests[key] = copy
                } finally {
                    holder.lock.unlock()
                }
                // The HashMap copy is taken under the lock, so saveLocalAbTests gets a snapshot
                // that later writes to abTests cannot change.
                holder.lock.lock()
                val abTests = try {
                    HashMap(holder.abTests)
                } finally {
                    holder.lock.unlock()
                }
                manager.saveLocalAbTests(abTests)
                // These two sets supply pd_switch_ab_group and pd_switch_new_ab_group, which
                // CommonParamsBuilder attaches to every later event.
                val joinedVidSet = manager.joinedVidSet
                joinedVidSet.lock.lock()
                try {
                    joinedVidSet.set.add(copy.vid)
                } finally {
                    joinedVidSet.lock.unlock()
                }
                val newMemberJoinedVidSet = manager.newMemberJoinedVidSet
                newMemberJoinedVidSet.lock.lock()
                try {
                    newMemberJoinedVidSet.set.add(copy.vid)
                } finally {
                    newMemberJoinedVidSet.lock.unlock()
                }
                // 上报加入的实验
                val vids = setOf(copy.vid)
                // Launched in the manager's own scope, so the remote report does not delay
                // returning the value.
                manager.launch { manager.updateRemoteAbTest(vids) }
                Pair(parseOrDefault(key, copy.`val`, default), true)
            }
        }

        if (matched) {
            return value
        }

        // Reached only when the key was absent, because both found branches set matched to true.
        if (LogUtil.isDebugEnabled) {
            LogUtil.logger.warn(LogUtil.TAG, "not found key:$key config")
        }

        return default
    }

    /**
     * Throws until preInitialize has created the sender.
     */
    internal fun getInternalEventSender(): InternalEventSender {
        if (!::internalEventSender.isInitialized) {
            throw RuntimeException("pandora not init yet")
        }
        return internalEventSender
    }

    /**
     * Drops the query string, so "a/b?c=1" is monitored as "a/b". Without remote config or a
     * monitorStrategy, the minimum response time defaults to 600L. config must already be set.
     */
    internal fun createNetworkTask(url: String): MonitorImpl {
        val minTime = remoteConfigProvider?.monitorStrategy?.min_response_time ?: 600L
        return MonitorImpl(url.split("?").first(), monitorChannel, this, config.monitorEnabled,
            minTime)
    }

    /**
     * With newSessionEachLaunch, each call makes a fresh UUID and persists it under pd_session_id.
     * Otherwise the value persisted by an earlier launch is read back from the cache.
     */
    internal fun initSession() {
        if (config.newSessionEachLaunch) {
            sessionId = UUID.randomUUID().toString()
            if (LogUtil.isDebugEnabled) {
                LogUtil.logger.warn(
                    LogUtil.TAG,
                    "create new session:$sessionId"
                )
            }
            SdkEnvironment.cache.putString("pd_session_id", sessionId)
        } else {
            sessionId = SdkEnvironment.cache.getString("pd_session_id")
        }
    }

    /**
     * The order matters. config is stored before initSession, which reads
     * config.newSessionEachLaunch, and before InternalEventSender is built from it. The A/B test
     * manager is created only when abTestEnabled is set, so getAbTestValue throws otherwise.
     */
    internal fun preInitialize(config: PandoraConfig) {
        if (LogUtil.isDebugEnabled) {
            LogUtil.logger.warn(
                LogUtil.TAG,
                "pre initialize in ${config.env.name},version:4.22.5"
            )
        }

        this.config = config

        initSession()

        preInitDone = true

        internalEventSender = InternalEventSender(SdkEnvironment.cache, config, this)

        if (config.abTestEnabled) {
            if (LogUtil.isDebugEnabled) {
                LogUtil.logger.warn(LogUtil.TAG, "enable ABTest")
            }
            abTestManager =
                ABTestManager(SdkEnvironment.cache)
        }
    }

    /**
     * startTime must come from System.currentTimeMillis(), because the elapsed time is computed
     * against that clock. config must be set.
     */
    internal fun logInitSuccess(startTime: Long) {
        if (LogUtil.isDebugEnabled) {
            LogUtil.logger.warn(
                LogUtil.TAG,
                "initialization was successful in ${
                    config.env.name
                },taking ${(System.currentTimeMillis() - startTime)}ms"
            )
        }
    }

    internal fun logPreInitSuccess(startTime: Long) {
        if (LogUtil.isDebugEnabled) {
            LogUtil.logger.warn(
                LogUtil.TAG,
                "pre initialization was successful in ${
                    config.env.name
                },taking ${(System.currentTimeMillis() - startTime)}ms"
            )
        }
    }

    /**
     * check throws IllegalStateException when A/B testing is disabled. When it is enabled, the !!
     * relies on preInitialize having created the manager.
     */
    internal fun requireAbTestManager(): ABTestManager {
        check(config.abTestEnabled) { "ABTest is not enabled" }
        return abTestManager!!
    }

    /**
     * A Params object, tagged with the event kind, is created only when a builder is passed.
     * Otherwise null goes on, giving the defaults in buildEventData. Throws if preInitialize has
     * not run.
     */
    fun send(event: Event, paramsBuilder: (Params.() -> Unit)?) {
        var params: Params? = null
        if (paramsBuilder != null) {
            params = Params(event.kind)
            paramsBuilder(params)
        }
        val data = buildEventData(event, params)
        EventWrapper(data, eventChannel, this).send()
    }

    // The names the initializer and the facade use for the core's parts.
    internal var configRepository: ConfigRepository
        get() = remoteConfigProvider!!
        set(value) { remoteConfigProvider = value }
    /**
     * Like configRepository above, these getters use !!, so reading one before its backing field
     * is assigned throws NullPointerException.
     */
    internal var eventDataDao: EventStore
        get() = eventCache!!
        set(value) { eventCache = value }
    internal var eventSender: EventSender
        get() = eventManager!!
        set(value) { eventManager = value }
    var monitor: ABTestManager?
        get() = abTestManager
        set(value) { abTestManager = value }
    internal var dispatcher: MonitorHandler
        get() = monitorHandler
        set(value) { monitorHandler = value }
    /**
     * The first read triggers the lazy DeviceProfile creation.
     */
    internal val commonParams get() = paramsProvider.value
    val isConfigInitialized get() = ::config.isInitialized

    /**
     * Each of these forwards one-to-one to the method above with the same arguments and result.
     */
    internal fun isConfigValid(config: PandoraConfig) = markInitialized(config)
    internal fun shouldInit(config: PandoraConfig) = markPreInitialized(config)
    internal fun prepare(config: PandoraConfig) = preInitialize(config)
    internal fun onInitFinished(startTime: Long) = logInitSuccess(startTime)
    fun sendEvent(event: Event, params: (Params.() -> Unit)?) = send(event, params)
    fun addParamsCacheSetter(event: Event, params: (Params.() -> Unit)?) = send(event, params)
    fun getConfigValue(default: Any?, key: String) = getAbTestValue(default, key)
    internal suspend fun consumeEvents(consumer: (EventData) -> Unit) = consumeEvent(consumer)

    /** The network is back: send what is stored without waiting for the next round. */
    internal fun onNetworkAvailable() = flushEvents()

    // Request bookkeeping for a host switch; this SDK keeps one host per environment.
    internal fun recordRequest(url: String) {}
    internal fun recordServerError(url: String) {}
    internal fun recordRequestError(url: String) {}
    internal fun headersFor(url: String): (HeaderBuilder.() -> Unit)? = null

    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

}
