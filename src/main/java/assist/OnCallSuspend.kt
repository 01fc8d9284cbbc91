/*
 * Suspending function object that returns KernelHolder.on for its fixed key and ignores the scope.
 */
package assist

import brilaria.delegate.KernelHolder
import kotlinx.coroutines.CoroutineScope

class OnCallSuspend(private val key: String) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
       return KernelHolder.on(key)
    }
}
