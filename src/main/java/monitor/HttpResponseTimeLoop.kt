/*
 * Runs forever in a coroutine, waking each configured interval to drain the shared per-URL timing
 * stats and send one response-time event per URL. The map is copied and cleared under the
 * monitor's lock, and sending happens after the lock is released. The loop ends only when its
 * coroutine is cancelled during `delay`.
 */
package monitor

import analytics.core.PandoraFlags
import app.net.LogUtil
import kotlinx.coroutines.delay

internal class HttpResponseTimeLoop(private val monitor: HttpResponseTimeMonitor) {

    suspend fun run() {
        if (LogUtil.instance.isDebugEnabled()) LogUtil.logger.e(
            LogUtil.TAG,
            "start HttpResponseTimeMonitor looper"
        )
        var interval = monitor.configRepository.monitorStrategy.sdk_http_response_analysis_interval
        delay(interval)
        while (true) {
            // Copying and clearing under the lock puts stats recorded during sending into the next
            // batch, and keeps the lock from being held during network work.
            val lock = monitor.lock
            lock.lock()
            val stats = try {
                val copy = monitor.eventMap.toMap()
                monitor.eventMap.clear()
                copy
            } finally {
                // The lock is released in finally, so a failure while copying cannot leave writers
                // blocked.
                lock.unlock()
            }
            // 没有数据时跳过发送
            if (stats.isNotEmpty()) {
                if (LogUtil.instance.isDebugEnabled()) LogUtil.logger.e(
                    LogUtil.TAG,
                    "send ${stats.size} http response time event,interval:$interval ms"
                )
                stats.forEach { (url, value) ->
                    monitor.pandoraManager.send(HttpEvent.RESPONSE_TIME, obj@{
                        realPut("url", url)
                        realPut("avg_time", value.avg)
                        realPut("min_time", value.min)
                        realPut("max_time", value.max)
                        realPut("count", value.count)
                        // Protocol counts are added only when HTTP/3 is enabled and this URL's
                        // stats recorded protocol data.
                        if (PandoraFlags.isHttp3Enabled) {
                            if (value.hasProtocol) {
                                realPut("protocol_h3", value.h3)
                                realPut("protocol_h2", value.h2)
                                realPut("protocol_other", value.other)
                            }
                        }
                    })
                }
            }
            // The interval is read again each round, so a config change takes effect at the next
            // wait.
            interval =
                monitor.configRepository.monitorStrategy.sdk_http_response_analysis_interval
            delay(interval)
        }
    }
}
