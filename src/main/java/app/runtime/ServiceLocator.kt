package app.runtime

import app.kvstore.KvStores
import org.koin.core.context.GlobalContext

/** Per-process state of the game running in this process, set when its Application is created. */
object ServiceLocator {
    val kvStores: Lazy<KvStores> = lazy { GlobalContext.get().get<KvStores>() }

    /** The game package (or stored process name) of this process; empty until set. */
    var currentProcessName: String = ""
    var lastProcessName: String? = null
    var startTimeMillis: Long = 0L
    var devEnvConfig: String? = null
}
