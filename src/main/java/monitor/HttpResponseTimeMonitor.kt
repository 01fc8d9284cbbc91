/*
 * Holds per-URL timing stats in insertion order, guarded by `lock`, because LinkedHashMap is not
 * thread-safe; provides its own coroutine scope.
 */
package monitor

import analytics.core.AnalyticsCore
import analytics.core.Pandora
import app.config.ConfigRepository
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope

internal class HttpResponseTimeMonitor(
    val pandoraManager: AnalyticsCore,
    val configRepository: ConfigRepository
) :
    CoroutineScope by CoroutineScope(Pandora.dispatcher) {

    val lock = ReentrantLock()

    val eventMap = LinkedHashMap<String, HttpTimeStats>()
}
