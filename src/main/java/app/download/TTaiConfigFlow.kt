/*
 * Narrows a flow of config lists to a flow of the single config whose id matches configId. Each
 * upstream list yields exactly one downstream value, either its first match or null.
 */
package app.download

import com.meta.box.assist.data.model.TTaiConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal fun Flow<List<TTaiConfig>>.toTTaiConfigFlow(configId: Int): Flow<TTaiConfig?> {
    return object : Flow<TTaiConfig?> {
        override suspend fun collect(collector: FlowCollector<TTaiConfig?>) {
            this@toTTaiConfigFlow.collect(TTaiConfigIdFilter(collector, configId))
        }

        inner class TTaiConfigIdFilter(
            private val collector: FlowCollector<TTaiConfig?>,
            private val configId: Int
        ) : FlowCollector<List<TTaiConfig>> {
            override suspend fun emit(value: List<TTaiConfig>) {
                // A list with no matching id emits null rather than being skipped.
                collector.emit(value.firstOrNull { it.id == configId })
            }
        }
    }
}
