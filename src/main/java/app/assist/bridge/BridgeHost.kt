package app.assist.bridge

import app.net.Logger
import android.os.Bundle
import app.assist.ipc.IHostServer
import app.callback.IAssistDownloadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BridgeHost {
    private val ioScope by lazy { CoroutineScope(Dispatchers.IO) }
    private val hostCallback by lazy { HostCallback() }
    /**
     * Entries count as usable only when their ServerEntry is connected. Each map is guarded by
     * synchronizing on the map itself.
     */
    private val hostServers = HashMap<Int, Pair<IHostServer?, ServerEntry?>?>()
    private val downloadCallbacks = HashMap<Int, Pair<IAssistDownloadCallback?, ServerEntry?>?>()
    fun dispatchOnHostMainProcess(
        action: String,
        data: Bundle,
    ) {
        // If no server is connected, the message is dropped without notice, and dispatch errors
        // are swallowed.
        ioScope.launch {
            // dispatch to the first connected host server, if any
            synchronized(hostServers) {
                // HashMap order decides which connected entry is picked, not insertion order.
                hostServers.values.firstOrNull { it?.second?.connected == true }?.first?.let { server ->
                    runCatching {
                        server.dispatchMessage(action, data)
                    }
                }
            }
        }
    }

    fun checkConnectHost() {
        ioScope.launch {
            synchronized(hostServers) {
                hostServers.values
                    .firstOrNull { it?.first != null && it.second?.connected == true }
                    ?.first
                    ?: run {
                        Logger.debug("checkConnectHost host server is null")
                        // This runs while the hostServers lock is held.
                        reconnectHost()
                    }
            }
            // Checked apart from the host servers, so either side can reconnect alone.
            synchronized(downloadCallbacks) {
                downloadCallbacks.values
                    .firstOrNull { it?.first != null && it.second?.connected == true }
                    ?.first
                    ?: run {
                        Logger.debug("checkConnectHost download callback is null")
                        reconnectDownload()
                    }
            }
        }
    }
}
