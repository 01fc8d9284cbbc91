/*
 * Resolves the TTaiInteractor from the Koin global container and launches initTTai in the
 * interactor's own scope, so invoke returns without waiting for it.
 */
package app.startup2

import host.AppHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import app.download.TTaiInteractor
import app.download.initTTai

internal class TaiInitCoroutine(private val host: AppHost) {
    // 注意这里是协程

    suspend operator fun CoroutineScope.invoke() {
        host.application
        val interactor = GlobalContext.get().get<TTaiInteractor>()
        interactor.scope.launch {
            interactor.initTTai()
        }
    }
}
