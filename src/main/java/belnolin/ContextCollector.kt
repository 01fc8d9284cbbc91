/*
 * Forwards each emitted value through i_2.N together with this context, a state computed once from
 * it, and a lambda that emits into the wrapped collector.
 */
package belnolin

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import t7.w_2
import plugin.i_2

internal class ContextCollector<T>(
    collector: FlowCollector<T>,
    private val context: CoroutineContext
) : FlowCollector<T> {
    private val contextState = w_2.b(context)

    private val emitRef: suspend (T) -> Unit = {
        collector.emit(value = it)
    }

    override suspend fun emit(value: T) {
        i_2.N(context, value, contextState, emitRef)
    }
}
