package analytics.core

import android.app.Application
import app.config.ConfigRepository
import app.config.PandoraApi
import app.event.EventDataDao
import app.event.EventSender
import app.event.SendPolicy
import app.net.LogUtil
import app.net.Logger
import com.meta.box.assist.stub.server.LocalServer
import monitor.MonitorHandler

/**
 * Starts the SDK once per test JVM the way the app's initializer wires it (main process), against
 * the local server stand-in.
 */
object PandoraRig {
    lateinit var server: LocalServer

    fun start(app: Application): AnalyticsCore {
        if (Pandora.started) return Pandora.core
        // As on a device, the package carries the time it was installed.
        org.robolectric.Shadows.shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .lastUpdateTime = System.currentTimeMillis()
        server = LocalServer.start(0)
        server.setConfig("sdk", """{"monitor":{"upload_interval":1000},"send_strategy":{"batch_size":30,"interval_ms":30000},"black_kind_list":["blocked_kind"],"specific_kind_list":["at_once_kind"]}""")
        server.setConfig("ab", """{"abtest_switch_parameter":{"flag_x":{"vid":"123","val":"on","is_new_member_day":false,"has_join":0}}}""")
        System.setProperty("assist.server", server.address())
        LogUtil.logger = object : Logger {
            override fun debug(tag: String, message: String) = println("D $tag $message")
            override fun error(tag: String, throwable: Throwable) = println("E $tag $throwable")
            override fun info(tag: String, message: String) = println("I $tag $message")
            override fun warn(tag: String, message: String) = println("W $tag $message")
        }
        val config = PandoraConfig(PandoraConfig.Builder().apply {
            envType = PandoraConfig.EnvType.TEST
            packageName = "com.meta.box"
            monitorEnabled = true
        })
        Pandora.context = app
        Pandora.config = config
        Pandora.isMainProcess = config.isMainProcess
        val core = Pandora.core
        check(core.shouldInit(config))
        core.prepare(config)
        val api = PandoraApi(config.endpoint, config.packageName!!, core)
        val tracker = CommonParamsBuilder(config, core.monitor, core.internalEventSender, core.commonParams)
        val repository = ConfigRepository(Pandora.cache, api, tracker)
        core.configRepository = repository
        core.monitor?.api = api
        core.monitor?.tracker = tracker
        core.dispatcher = MonitorHandler(api, tracker, core, repository)
        val dao = EventDataDao()
        core.eventDataDao = dao
        core.eventSender = EventSender(config.debug, api, dao, tracker, SendPolicy(dao, repository), repository)
        Pandora.tryInit()
        check(await { core.configRepository.config != null })
        return core
    }

    /** Waits up to timeoutMs for the condition. */
    fun await(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            Thread.sleep(50)
        }
        return condition()
    }
}
