package analytics.core

import android.net.ConnectivityManager
import android.net.Network

internal class NetworkChangeListener : ConnectivityManager.NetworkCallback() {
    var networkLost = false
    var lastAvailableTime: Long = 0

    // Notifies the manager after a loss, or when the last availability is more than a minute old.
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        when {
            networkLost -> {
                networkLost = false
                Pandora2.manager.onNetworkAvailable()
            }
            // lastAvailableTime is 0 only before the first callback, so that first one notifies
            // only after a loss.
            lastAvailableTime != 0L && System.currentTimeMillis() - lastAvailableTime > 60000 -> Pandora2.manager.onNetworkAvailable()
        }
        // This is updated on every callback. Callbacks 30 s apart never reach the 60 s rule.
        lastAvailableTime = System.currentTimeMillis()
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        networkLost = true
    }
}
