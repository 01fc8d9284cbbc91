package app.runtime

import app.kvstore.KvStores
import org.koin.core.context.GlobalContext

/** What this process knows of the game it runs: its name, start record and the stores. */
object ServiceLocator {
    var currentProcessName = ""
    var startTimeMillis = 0L
    var devEnvConfig: String? = null
    val kvStores = lazy { GlobalContext.get().get<KvStores>() }
}
