package analytics.core

import app.net.TimestampHolder
import kotlinx.coroutines.flow.FlowCollector

/**
 * Tags each value with the next number from the shared holder before passing it upstream.
 */
internal class SequencedFlow<T>(
    private val upstream: FlowCollector<Pair<Long, T>>,
    private val logger: TimestampHolder,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Pre-increment: a holder at 5 numbers this value 6.
        val ts = ++logger.timestamp
        upstream.emit(ts to value)
    }
}
