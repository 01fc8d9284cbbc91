/*
 * Runs forever, each round reporting the stored event count and the delay figures, then clearing
 * the delay figures and sleeping for the configured push interval.
 */
package app.event

import kotlinx.coroutines.delay
import app.config.ConfigRepository as StrategyRepository

internal class PushLogStatisticsLooper(
    private val queue: EventStore,
    private val sender: InternalEventSender,
    private val config: StrategyRepository
) {
    suspend operator fun invoke() {
        while (true) {
            val count = queue.getEventCount()
            // Skips the report when no events remain and no delay was recorded, for example count
            // 0 with hasDelay false; the reset below still runs.
            if (count > 0 || sender.delayStats.hasDelay) {
                sender.eventSink.send(InternalEventSender.pushLogStatisticsEvent) {
                    realPut("remaining_counts", count)
                    realPut("delay_avg", sender.delayStats.avgDelay)
                    realPut("delay_min", sender.delayStats.minDelay)
                    realPut("delay_max", sender.delayStats.maxDelay)
                }
            }
            // Reset under the lock after every round, so each report covers one interval.
            val delayStats = sender.delayStats
            delayStats.lock.lock()
            try {
                delayStats.avgDelay = 0
                delayStats.minDelay = 0
                delayStats.maxDelay = 0
                delayStats.totalDelay = 0
                delayStats.count = 0
                delayStats.hasDelay = false
            } finally {
                delayStats.lock.unlock()
            }
            // The interval is read from config again on every round.
            delay(config.monitorStrategy.sdk_statistics_push_interval)
        }
    }
}
