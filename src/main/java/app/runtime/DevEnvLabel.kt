package app.runtime

import app.kvstore.KvStores
import org.koin.core.context.GlobalContext

/** The name of the developer environment chosen in the developer store (Dev, Test, Pre, Online). */
class DevEnvLabel {
    fun getDevEnvName(): String = GlobalContext.get().get<KvStores>().developerStore.getDevEnvType().name
}
