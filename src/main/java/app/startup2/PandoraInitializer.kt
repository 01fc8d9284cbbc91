/*
 * Builds the analytics configuration for the current process, publishes it on the Pandora and
 * PandoraContext singletons and on LogUtil, then wires the core's API, tracker, config repository
 * and dispatcher. The main process also gets a local event DAO, a send policy and an EventSender.
 * Other processes instead get an OtherProcessEventSender and a coroutine that drains core events
 * through it. Publishing must come before wiring, because the wiring reads Pandora.config back.
 * Activity lifecycle tracking is registered only when the core agreed to initialize.
 */
package app.startup2

import analytics.core.ActivityLifecycleTracker
import analytics.core.EventSenderAdapter
import analytics.core.EventTracker
import analytics.core.Pandora
import analytics.core.PandoraConfig
import analytics.core.PandoraContext
import analytics.core.PandoraEndpoint
import app.config.ConfigRepository
import app.config.PandoraApi
import app.dispatch.EventDispatcher
import app.event.EventDataDao
import app.event.EventSender
import app.event.OtherProcessEventSender
import app.event.SendPolicy
import analytics.core.DeviceProfile
import app.net.LogUtil
import assist.AbTestParamsFunction
import assist.CommonParamsAdder
import assist.CrashHandlerInit
import assist.EventParamsFunction
import assist.ExecutorTypes
import com.meta.box.assist.BuildConfig
import host.AppHost
import kotlinx.coroutines.launch
import pandoralog.PandoraLogger

class PandoraInitializer(private val host: AppHost) : () -> Unit {
    override fun invoke() {
        val crashHandlerInit = CrashHandlerInit
        val application = host.application
        val processType = host.startup.processType
        // Any build value other than Test or Pre falls back to ONLINE.
        val pandoraEnvType = when (BuildConfig.PANDORA_ENV_TYPE) {
            "Test" -> PandoraConfig.EnvType.TEST
            "Pre" -> PandoraConfig.EnvType.PRE
            else -> PandoraConfig.EnvType.ONLINE
        }
        val config = PandoraConfig(PandoraConfig.Builder().apply {
            this.region = PandoraConfig.Region.CHINA
            this.envType = pandoraEnvType
            // Each listed process type reports to its own endpoint; types that are not listed use
            // DEFAULT.
            this.endpoint = when (processType) {
                ExecutorTypes.MAIN -> PandoraEndpoint.SECOND
                ExecutorTypes.X -> PandoraEndpoint.THIRD
                ExecutorTypes.AUTO_TEST -> PandoraEndpoint.FOURTH
                ExecutorTypes.OTHER -> PandoraEndpoint.EIGHTH
                else -> PandoraEndpoint.DEFAULT
            }
            this.packageName = "com.meta.box"
            this.debug = false
            this.monitorEnabled = true
            this.isMainProcess = host.isMainProcess
            this.paramsAdder = CommonParamsAdder(crashHandlerInit)
            this.eventParams = EventParamsFunction()
            this.abTestParams = AbTestParamsFunction()
        })
        // Taken before the wiring, so the time passed to onInitFinished covers all of the setup
        // below.
        val startTime = System.currentTimeMillis()
        // A default provider is supplied only when the built config has none.
        if (config.appInfoProvider == null) {
            config.appInfoProvider = DeviceProfile()
        }
        Pandora.context = application
        Pandora.config = config
        Pandora.isMainProcess = config.isMainProcess
        PandoraContext.application = application
        PandoraContext.config = config
        LogUtil.logger = PandoraLogger()
        LogUtil.debug = config.debug
        // Prefixes the current tag with the region name: with region name R and tag T, the tag
        // becomes R-T. Running this a second time would add the prefix again.
        LogUtil.tag = config.region.regionName + "-" + LogUtil.tag
        val core = Pandora.core
        // Set only when the core passes shouldInit; it gates the lifecycle registration at the
        // end.
        var initialized = false
        if (Pandora.isMainProcess) {
            val pandoraConfig = Pandora.config
            // When shouldInit is false, nothing below is wired, and no lifecycle tracker is
            // registered.
            if (core.shouldInit(pandoraConfig)) {
                core.prepare(pandoraConfig)
                val api = PandoraApi(pandoraConfig.endpoint, pandoraConfig.packageName, core)
                val tracker = EventTracker(pandoraConfig, core.monitor, core.internalEventSender, core.commonParams)
                val configRepository = ConfigRepository(PandoraContext.storage(), api, tracker)
                core.configRepository = configRepository
                // The monitor may be null, so it is set through safe calls; with monitoring off,
                // its api and tracker stay unset.
                if (pandoraConfig.monitorEnabled) {
                    val monitor = core.monitor
                    monitor?.api = api
                    monitor?.tracker = tracker
                }
                core.dispatcher = EventDispatcher(api, tracker, core, configRepository)
                // Only the main process creates the event DAO, send policy and EventSender; they
                // read the repository already stored on core.
                val eventDataDao = EventDataDao()
                core.eventDataDao = eventDataDao
                val sendPolicy = SendPolicy(eventDataDao, core.configRepository)
                core.eventSender = EventSender(
                    pandoraConfig.debug,
                    api,
                    core.eventDataDao,
                    tracker,
                    sendPolicy,
                    core.configRepository
                )
                // Called after every component is assigned, so completion is reported only once
                // wiring is finished.
                core.onInitFinished(startTime)
                initialized = true
            }
        } else {
            // Assigned before the shouldInit check, so the sender exists even when this process
            // does not initialize.
            Pandora.otherProcessEventSender = OtherProcessEventSender(Pandora.context)
            val pandoraConfig = Pandora.config
            val ready = core.shouldInit(pandoraConfig)
            if (ready) {
                core.prepare(pandoraConfig)
                val api = PandoraApi(pandoraConfig.endpoint, pandoraConfig.packageName, core)
                val tracker = EventTracker(pandoraConfig, core.monitor, core.internalEventSender, core.commonParams)
                val configRepository = ConfigRepository(PandoraContext.storage(), api, tracker)
                core.configRepository = configRepository
                if (pandoraConfig.monitorEnabled) {
                    val monitor = core.monitor
                    monitor?.api = api
                    monitor?.tracker = tracker
                }
                // Same wiring as the main process except for the DAO, policy and sender, since
                // this branch creates no local event storage.
                core.dispatcher = EventDispatcher(api, tracker, core, configRepository)
                core.onInitFinished(startTime)
            }
            if (ready) {
                // 非主进程的事件交由主进程发送
                val adapter = EventSenderAdapter(Pandora.otherProcessEventSender)
                // consumeEvents runs in the core's coroutine scope, so invoke does not wait for
                // it.
                core.launch {
                    core.consumeEvents(adapter)
                }
            }
            // Lifecycle tracking depends on the same shouldInit result as in the main branch.
            initialized = ready
        }
        if (initialized) {
            Pandora.context.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        }
    }
}
