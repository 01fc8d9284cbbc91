/*
 * Creates a new MainScope, with a supervisor job and the main dispatcher, each time it is invoked.
 */
package app.host.provider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

internal object LazyValueSupplier : Function0<CoroutineScope> {
    override fun invoke() = MainScope()
}
