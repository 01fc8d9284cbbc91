/*
 * Response-time event fixed at code 200 that reports its start time as the response time and has
 * no protocol.
 */
package monitor

class ResponseTimeEvent(
    url: String,
    val traceId: String,
    val startTime: Long,
) : HttpEvent(HttpEvent.responseTimeEvent, url, 200) {
    val responseTime get() = startTime
    val protocol: String? get() = null
}
