/*
 * Holds the built-in analytics events and sends them through the shared PandoraBridge sender,
 * starting with an app-start event when constructed. Foreground and background switches go through
 * taskQueue, and daily launch reporting goes through SendAppLaunchIfNeed. The delay figures in
 * delayStats are filled elsewhere, then reported and reset by the statistics loop.
 */
package app.event

import analytics.core.EventSender
import analytics.core.PandoraBridge
import analytics.core.PandoraConfig
import app.net.KeyValueStore
import java.util.concurrent.locks.ReentrantLock
import com.meta.pandora.data.entity.Event
import com.meta.pandora.data.entity.Params
import kotlinx.coroutines.CoroutineScope

class InternalEventSender(
    val kvCache: KeyValueStore,
    val config: PandoraConfig,
    val Coroutine: CoroutineScope
) {
    companion object {
        val appStartEvent = Event("pandora_app_start", "")
        val appLaunchEvent = Event("pandora_app_launch", "")
        val activationEvent = Event("pandora_activation", "")
        val pushLogStatisticsEvent = Event("pandora_push_log_statistics", "")
        val switchForegroundEvent = Event("pandora_switch_foreground", "")
        val switchBackgroundEvent = Event("pandora_switch_background", "")
        val eventParamsCoercionEvent = Event("pandora_event_params_banned", "")
        val eventDomainChanged = Event("event_domain_changed", "")
        const val KEY_FOREGROUND = "foreground"
        const val KEY_BACKGROUND = "background"
    }

    /**
     * Both scope and coroutineScope return the same constructor scope.
     */
    val scope get() = Coroutine
    val coroutineScope get() = Coroutine

    /** Foreground and background switches, sent as their events with the given params. */
    val taskQueue = TaskQueue()

    inner class TaskQueue {
        fun add(key: String, params: Params.() -> Unit) {
            // Any key other than KEY_FOREGROUND is sent as the background event.
            eventSink.send(if (key == KEY_FOREGROUND) switchForegroundEvent else switchBackgroundEvent, params)
        }
    }

    /**
     * Each call builds a new checker, which keeps its once-a-day state in kvCache.
     */
    fun sendAppLaunchEvent() = SendAppLaunchIfNeed(this)()

    val eventSink: EventSender = PandoraBridge.Sender
    var foregroundTime = 0L
    var backgroundTime = 0L
    val delayStats = DelayStats()

    /**
     * Runs after eventSink is assigned, since initializers run in declaration order; moving this
     * block above eventSink would send through an unset field.
     */
    init {
        eventSink.send(appStartEvent) {
            realPut("process_type", config.processInfo.processType)
        }
    }

    /**
     * Delay figures shared with the statistics loop and changed under lock; count starts at 0, the
     * same value the loop resets it to.
     */
    class DelayStats {
        val lock = ReentrantLock()
        var avgDelay = 0L
        var minDelay = 0L
        var maxDelay = 0L
        var hasDelay = false
        var totalDelay = 0L
        var count = 0L
    }

}
