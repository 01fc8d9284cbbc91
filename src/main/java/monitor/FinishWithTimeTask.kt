/*
 * Sends one response-time event into the monitor's channel, using an empty trace id when the id is
 * null.
 */
package monitor

internal class FinishWithTimeTask(
    private val monitor: MonitorImpl,
    private val time: Long,
) {
    suspend fun run() {
        monitor.channel.send(ResponseTimeEvent(monitor.url, monitor.traceId.orEmpty(), time))
    }
}
