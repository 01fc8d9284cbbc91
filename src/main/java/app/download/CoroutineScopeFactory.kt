/*
 * Creates a new CoroutineScope on the IO dispatcher on each call, typed as Any.
 */
package app.download

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object CoroutineScopeFactory : Function0<Any> {
    override fun invoke(): Any = CoroutineScope(Dispatchers.IO)
}
