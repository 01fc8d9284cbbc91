package analytics.core

import android.app.Application
import app.net.KeyValueStore
import com.meta.pandora.data.entity.Event
import com.meta.pandora.data.entity.Params

// The names the rest of the app uses for the SDK's pieces.
typealias Pandora2 = Pandora
typealias SdkEnvironment = Pandora
typealias PandoraManager = AnalyticsCore
typealias PluginInfoStore = AnalyticsCore
typealias EventTracker = CommonParamsBuilder
typealias MonitorData = monitor.HttpEvent
typealias ParamsSource = ProcessType
typealias ConditionalInitJob = FetchConfigAction
typealias ConsumeEventJob = LoadLastEventIdAction
typealias ConsumeEventBatchJob = ConsumeSendResultsAction
typealias CollectMonitorJob = StartEventSenderAction
typealias OtherProcessInitJob = InitInOtherProcessAction

/** One way of sending an event with a params builder. */
interface PandoraSender {
    fun send(event: Event, action: (Params.() -> Unit)?)
}
typealias EventSender = PandoraSender

/** Endpoint slot per process kind, as the initializer chooses it. */
enum class PandoraEndpoint { DEFAULT, SECOND, THIRD, FOURTH, EIGHTH }

/** The config the SDK's helpers read (crashOnError and the like). */
object ConfigHolder {
    val config: PandoraConfig get() = Pandora.config
}

/** Application and config as the initializer publishes them, and the SDK's own store. */
object PandoraContext {
    var application: Application? = null
    var config: PandoraConfig? = null
    fun storage(): KeyValueStore = Pandora.cache
}
