/*
 * Drains the event sender's batch-send result channel as a flow and adds each delay value to
 * shared delay statistics. Each update runs under the statistics' lock, so readers holding that
 * lock see count, total, average, minimum and maximum change together. A call to execute suspends
 * until the channel's flow completes.
 */
package analytics.core

import app.event.InternalEventSender
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.receiveAsFlow

class ConsumeSendResultsAction(
    private val manager: AnalyticsCore
) {
    suspend fun execute() {
        val eventSender = manager.eventSender
        val resultLambda = eventSender.batchSendResults.receiveAsFlow()
        val collector = BatchSendResultCollector(manager.internalEventSender)
        resultLambda.collect(collector)
    }

    private class BatchSendResultCollector(
        val internalEventSender: InternalEventSender
    ) : FlowCollector<Long> {
        override suspend fun emit(value: Long) {
            val stats = internalEventSender.delayStats
            val lock = stats.lock
            lock.lock()
            try {
                stats.count++
                stats.totalDelay += value
                // Integer division after the increment: delays 100 and 151 give an average of 125.
                stats.avgDelay = stats.totalDelay / stats.count
                // A minimum of zero counts as unset, so the first value always becomes the
                // minimum.
                if (stats.minDelay == 0L || value < stats.minDelay) {
                    stats.minDelay = value
                }
                if (value > stats.maxDelay) {
                    stats.maxDelay = value
                }
                stats.hasDelay = true
            } finally {
                lock.unlock()
            }
        }
    }
}
