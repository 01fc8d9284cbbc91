package util

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import org.koin.core.context.GlobalContext

/** The type of the active network ("WIFI", "MOBILE", ...), or "none" without one. */
object PluginHandler {
    @Suppress("DEPRECATION")
    fun getNetworkType(): String {
        val manager = GlobalContext.get().get<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.typeName ?: "none"
    }
}
