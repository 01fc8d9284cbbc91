package brilaria.delegate

import android.content.Intent
import plugin.PluginBootstrap
import java.io.File

/**
 * Runs engine calls once the plugin is loaded. The wait is the plugin's condition variable, opened
 * by PluginBootstrap.initialize, so a call made inside another call (LaunchIntentRedirectCall)
 * passes straight through.
 */
object GameInstallHelper {
    @Volatile
    var engineStarted = false

    fun blockWaitInitRun(block: () -> Any?): Any? {
        PluginBootstrap.conditionVariable.block()
        return block()
    }

    fun runBlock(block: () -> Any?): Any? = blockWaitInitRun(block)

    /** The engine core has been started (KernelHolder.instance.start). */
    fun isBrilaRiaReady() = engineStarted

    /** Packages whose apk lies in the engine's app dir, read without the engine. */
    fun localInstalledPackages(): List<String> {
        val app = KernelHolder.application ?: return emptyList()
        val dir = File(app.applicationInfo.dataDir, "virtual/data/app")
        return dir.listFiles()?.filter { File(it, "base.apk").isFile }?.map { it.name } ?: emptyList()
    }

    fun isAppInstalledLocal(packageName: String) = packageName in localInstalledPackages()

    fun provideHelper() = this

    fun queryInstallExtras(packageName: String): String? = core.client.MetaCore.get().getInstallExtras(packageName)

    fun version(): String = if (engineStarted) core.client.MetaCore.get().version() else ""

    fun getLaunchIntent(userId: Int, packageName: String?): Intent? =
        MetaDelegates.brilaRiaProvider.value.getLaunchIntent(userId, packageName)
}
