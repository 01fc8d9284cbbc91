/*
 * Routes monitor results by type: response-time samples are folded into per-URL timing statistics
 * under the monitor's lock, and every other result is queued as a record-or-upload task on the
 * lazily created executor scope.
 */
package analytics.core

import app.net.EnqueueTask
import app.net.LogUtil
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import monitor.HttpTimeStats
import monitor.MonitorHandler
import monitor.MonitorResult
import monitor.RecordOrUpload
import monitor.ResponseTimeEvent

internal class MonitorResultCollector(
    private val monitorHandler: MonitorHandler
) : FlowCollector<MonitorResult> {
    override suspend fun emit(value: MonitorResult) {
        monitorHandler.collectResult(value)
    }

    fun MonitorHandler.collectResult(event: MonitorResult) {
        if (event is ResponseTimeEvent) {
            with(httpResponseTimeMonitor) {
                val responseTime = event.responseTime
                val url = event.url

                // The lock covers both the lookup and the update, so concurrent samples for one
                // URL cannot both create an entry or interleave counter changes; finally releases
                // it even if logging throws.
                lock.lock()
                try {
                    val httpTimeStats = eventMap[url]
                    val networkProtocol = event.protocol
                    if (httpTimeStats == null) {
                        // The first sample for a URL seeds total, average, min and max with its
                        // own time and records only whether a protocol was present.
                        eventMap[url] = HttpTimeStats(
                            totalTime = responseTime,
                            averageTime = responseTime,
                            minTime = responseTime,
                            maxTime = responseTime,
                            hasProtocol = networkProtocol != null
                        )
                    } else {
                        with(httpTimeStats) {
                            // Example: stats with min 100 and max 200 plus a sample of 50 give min
                            // 50 and max 200.
                            maxTime = maxOf(maxTime, responseTime)
                            minTime = minOf(minTime, responseTime)
                            count++
                            totalTime += responseTime
                            averageTime = totalTime / count

                            // Protocol counters change only when the HTTP/3 flag is on and the
                            // URL's first sample carried a protocol; an unrecognized or null
                            // protocol counts as other.
                            if (PandoraFlags.isHttp3Enabled && hasProtocol) {
                                when (networkProtocol) {
                                    "quic" -> quicCount++
                                    "h2" -> h2Count++
                                    else -> otherCount++
                                }
                                if (LogUtil.isDebugEnabled()) {
                                    LogUtil.d(
                                        LogUtil.TAG,
                                        "responseTime:$httpTimeStats,protocol:$networkProtocol,url:$url"
                                    )
                                }
                            }
                        }
                    }
                } finally {
                    lock.unlock()
                }
            }
        } else {
            // Reading the lazy value creates the executor on first use.
            val executor = channelLazy.value
            executor.launch { EnqueueTask(executor, RecordOrUpload(this@collectResult, event))() }
        }
    }
}
