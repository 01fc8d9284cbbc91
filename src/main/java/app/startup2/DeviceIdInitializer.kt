/*
 * Only in the main process, each call stores a newly generated random UUID string as the current
 * Pandora id.
 */
package app.startup2

import host.AppHost
import java.util.UUID
import toggle.PandoraToggle

class DeviceIdInitializer(private val host: AppHost) : () -> Unit {
    override fun invoke() {
        if(host.isMainProcess) {
            PandoraToggle.kvStores.pandoraIdStore.currentPandoraId = UUID.randomUUID().toString()
        }
    }
}
