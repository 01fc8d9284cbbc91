package app.global

import app.startup.Startup

/** The startup of this process, published by AppStartup before its projects run. */
object StartupHolder {
    @JvmStatic
    var startup: Startup? = null
}
