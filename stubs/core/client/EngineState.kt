// Stand-in for the virtual-app engine (outside program): the state its MetaCore, InstallManager and
// MActivityManager share. Installed games live in <dataDir>/virtual/data/app/<pkg>/base.apk, their
// data in <dataDir>/virtual/data/user/0/<pkg>.
package core.client

import android.app.Application
import java.io.File

internal object EngineState {
    val installed = LinkedHashMap<String, File>()
    /** Extras the engine keeps per installed package (none unless an install hands some in). */
    val installExtras = HashMap<String, String>()
    val running = LinkedHashSet<String>()

    /** The app the engine runs in, found the way the real engine finds it. */
    val application: Application
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application

    private val root: File get() = File(application.applicationInfo.dataDir, "virtual")

    fun apkDir(pkg: String) = File(root, "data/app/$pkg")

    fun dataDir(pkg: String) = File(root, "data/user/0/$pkg")
}
