/*
 * Builds a new MainScope on each call; TTaiInteractor uses it as the lazy initializer of its
 * scope.
 */
package app.download

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

internal object CoroutineScopeFactory2 : Function0<CoroutineScope> {
    override fun invoke(): CoroutineScope {
        return MainScope()
    }
}
