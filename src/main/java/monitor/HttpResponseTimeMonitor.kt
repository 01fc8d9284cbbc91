package monitor

import analytics.core.AnalyticsCore
import analytics.core.Pandora
import app.config.ConfigRepository
import app.tasks.SimpleLock
import kotlinx.coroutines.CoroutineScope

class HttpResponseTimeMonitor(
    val pandoraManager: AnalyticsCore,
    val configRepository: ConfigRepository
) :
    CoroutineScope by CoroutineScope(Pandora.dispatcher) {

    /**
     * Guards eventMap. The loop drains and clears it only while holding this lock.
     */
    val lock = SimpleLock(7)

    val eventMap = LinkedHashMap<String, HttpTimeStats>()
}
