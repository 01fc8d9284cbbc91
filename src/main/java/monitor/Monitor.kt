/*
 * Monitor is the per-request timing interface, and only setResponseSize has a default, which does
 * nothing. HttpTimeStats accumulates one URL's times and protocol counts, with count starting at
 * 1. recordSuccessTime runs a FinishWithTimeTask for a monitor and an elapsed time.
 */
package monitor

/** Times one SDK request and reports how it ended. */
interface Monitor {
    fun start()
    fun setTraceId(id: String)
    fun finish(httpCode: Int)
    fun reportError(reason: String)
    fun setResponseSize(size: Long) {}
}

typealias MonitorResult = HttpEvent

/** Response times of one URL within one reporting interval. */
class HttpTimeStats(
    var totalTime: Long,
    var averageTime: Long,
    var minTime: Long,
    var maxTime: Long,
    var count: Long = 1,
    val hasProtocol: Boolean = false,
    var quicCount: Long = 0,
    var h2Count: Long = 0,
    var otherCount: Long = 0,
) {
    /**
     * These aliases only read the matching var fields, so they reflect later updates.
     */
    val avg get() = averageTime
    val min get() = minTime
    val max get() = maxTime
    val h3 get() = quicCount
    val h2 get() = h2Count
    val other get() = otherCount

    override fun toString() =
        "HttpTimeStats(avg=$averageTime,min=$minTime,max=$maxTime,count=$count,h3=$quicCount,h2=$h2Count,other=$otherCount)"
}

internal suspend fun recordSuccessTime(monitor: MonitorImpl, time: Long) = FinishWithTimeTask(monitor, time).run()
