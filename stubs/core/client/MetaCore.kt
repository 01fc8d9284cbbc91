// Stand-in for the virtual-app engine's MetaCore (outside program): answers from the packages the
// stand-in InstallManager accepted and the games MActivityManager started.
package core.client

import android.content.Intent
import java.io.File
import plugin.readLibVersion

class MetaCore private constructor() {
    companion object {
        private val instance = MetaCore()

        @JvmStatic
        fun get() = instance
    }

    /** The version of the engine plugin that was loaded (its version file). */
    fun version(): String = runCatching { plugin.PluginBootstrap.pluginInfo.handler.pluginFile.readLibVersion() }.getOrDefault("")

    fun getInstallExtras(pkg: String): String? = synchronized(EngineState) { EngineState.installExtras[pkg] }

    fun waitForEngine() {}

    fun getInstalledAppPackageNames(): List<String>? = synchronized(EngineState) { EngineState.installed.keys.toList() }

    fun isAppInstalled(pkg: String): Boolean = synchronized(EngineState) { pkg in EngineState.installed }

    fun isAppActive(pkg: String): Boolean = synchronized(EngineState) { pkg in EngineState.running }

    /** True when the game was running and is brought to the front. */
    fun resumeOrLaunchApp(pkg: String): Boolean = isAppActive(pkg)

    fun getLaunchIntent(pkg: String?, userId: Int): Intent? {
        if (pkg == null || !isAppInstalled(pkg)) return null
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg)
            .putExtra("_VA_|_user_id_", userId)
    }

    fun killApp(pkg: String, userId: Int) {
        synchronized(EngineState) { EngineState.running.remove(pkg) }
    }

    fun uninstallOrDelete(pkg: String, deleteData: Boolean) {
        synchronized(EngineState) {
            EngineState.running.remove(pkg)
            EngineState.installed.remove(pkg)
        }
        EngineState.apkDir(pkg).deleteRecursively()
        if (deleteData) EngineState.dataDir(pkg).deleteRecursively()
    }

    fun uninstallAll(deleteData: Boolean) {
        getInstalledAppPackageNames()?.forEach { uninstallOrDelete(it, deleteData) }
    }

    fun deleteUserDataCache(pkg: String) {
        File(EngineState.dataDir(pkg), "cache").deleteRecursively()
    }

    fun deleteUserDataCacheAll() {
        getInstalledAppPackageNames()?.forEach { deleteUserDataCache(it) }
    }

    /** Removes the installed apk and keeps the data dir; false when the package is not installed. */
    fun deleteAppButSaveUserData(pkg: String): Boolean {
        val removed = synchronized(EngineState) {
            EngineState.running.remove(pkg)
            EngineState.installed.remove(pkg) != null
        }
        if (removed) EngineState.apkDir(pkg).deleteRecursively()
        return removed
    }

    /** Absolute paths of the files in the game's data dir. */
    fun getUserDataByPackage(pkg: String): Iterable<String>? {
        val dir = EngineState.dataDir(pkg)
        if (pkg.isBlank() || !dir.isDirectory) return null
        return dir.walkTopDown().filter { it.isFile }.map { it.absolutePath }.toList()
    }
}
