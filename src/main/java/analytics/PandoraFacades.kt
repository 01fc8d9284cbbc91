package analytics

import analytics.core.AnalyticsCore
import app.event.EventWrapper
import com.meta.pandora.data.entity.Event

// The SDK facade under the names the app's other modules use.
typealias Pandora = analytics.core.Pandora

/** The core of the SDK in this process. */
object AndroidPandora {
    fun get(): AnalyticsCore = analytics.core.Pandora.core
}

/** Events of the plugin loader: create one, add params, report it. */
object EventReporter {
    val CHECK_FILES_FAILED = Event("check_files_failed")
    val RELOAD_LIBS_FAILED = Event("reload_libs_failed")
    val LOAD_START = Event("load_start")
    val LOW_DISK_SPACE = Event("low_disk_space")
    val FIRST_LOAD = Event("first_load")
    val HOTFIX_RESULT = Event("hotfix_result")
    val FALLBACK_TO_ASSET = Event("fallback_to_asset")

    fun create(event: Event): EventWrapper = analytics.core.Pandora.createEventRecord(event)

    fun report(event: EventWrapper) = event.send()
}

/** Events of the plugin start-up: create one, add params, send it. */
object EventType {
    val PLUGIN_STARTUP = Event("plugin_startup")

    fun create(event: Event): EventWrapper = analytics.core.Pandora.createEventRecord(event)

    fun send(event: EventWrapper) = event.send()
}
