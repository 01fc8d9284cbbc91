/*
 * Each call creates a new coroutine scope that runs on the IO dispatcher.
 */
package assist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal object ProviderLambda : () -> Any {
    override fun invoke(): Any = CoroutineScope(Dispatchers.IO)
}
