/*
 * Times one request with `elapsedRealtime` from `start` to `finish` and sends any resulting event
 * on the shared channel. Sends happen in the given scope, so calling `finish` does not suspend.
 * `start` must come first; otherwise reading `startNs` throws IllegalStateException.
 */
package monitor

import analytics.core.Pandora
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.properties.Delegates

internal class MonitorImpl(
    val url: String,
    val channel: Channel<HttpEvent>,
    private val coroutineScope: CoroutineScope,
    private val reportSuccess: Boolean,
    private val slowThresholdMs: Long,
) : Monitor {

    private val clock = Pandora

    var traceId: String? = null
        private set

    private var startNs: Long by Delegates.notNull()

    override fun start() {
        startNs = SystemClock.elapsedRealtime()
    }

    override fun setTraceId(id: String) {
        traceId = id
    }

    override fun finish(httpCode: Int) {
        val time = SystemClock.elapsedRealtime() - startNs
        val result = run {
            // An error code takes priority over slowness: with a 1000 ms threshold, a 500 after
            // 3000 ms gives only `UrlCodeEvent`. A 200 after 3000 ms gives `RequestFinishEvent`,
            // and a 200 after 500 ms gives nothing.
            if (httpCode >= 400) return@run UrlCodeEvent(url, httpCode)
            if (time > slowThresholdMs) {
                return@run RequestFinishEvent(time, url, httpCode)
            }
            return@run null
        }
        result?.let {
            coroutineScope.launch { channel.send(it) }
        }
        // Checked separately from the slow case, so a slow 200 can produce both an event and a
        // success time.
        if (httpCode == 200 && reportSuccess) {
            coroutineScope.launch { recordSuccessTime(this@MonitorImpl, time) }
        }
    }

    override fun reportError(reason: String) {
        this.coroutineScope.launch { channel.send(UrlReasonEvent(url, reason)) }
    }
}
