/*
 * Implements IBrilaRiaDelegate by turning each operation into a call object for
 * GameInstallHelper.blockWaitInitRun and casting what comes back to the declared type, so a result
 * of another type throws ClassCastException. The two suspend methods move that work onto
 * Dispatchers.IO. isAppInstalled, version and getInstalledAppPackageNames first try a direct
 * answer when GameInstallHelper.isBrilaRiaReady() is true, picking MetaCore or GameInstallHelper
 * by PluginBootstrap flags, and use the wrapped call otherwise.
 */
package brilaria.delegate

import android.content.Intent
import core.client.MetaCore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.net.Logger
import plugin.PluginBootstrap

class BrilaRiaDelegate : IBrilaRiaDelegate {
    override fun waitForEngine() {
        // WaitForEngineCall captures failures in a Result, and this method discards that value,
        // returning nothing either way.
        GameInstallHelper.blockWaitInitRun(WaitForEngineCall)
    }

    override fun launchApp(packageName: String, businessType: String) =
        GameInstallHelper.blockWaitInitRun(LaunchIntentRedirectCall(packageName, businessType)) as Int

    override fun deleteUserDataCache(packageName: String) {
        GameInstallHelper.blockWaitInitRun(DeleteUserDataCacheCall(packageName)) as Unit
    }

    override fun resumeOrLaunchApp(packageName: String): Boolean {
        return GameInstallHelper.blockWaitInitRun(ResumeOrLaunchCall(packageName)) as Boolean
    }

    override fun uninstallAll(deleteData: Boolean) {
        GameInstallHelper.blockWaitInitRun(UninstallAllCall(deleteData)) as Unit
    }

    /**
     * The as? cast yields null instead of throwing when the result is not a List, as when
     * UserDataByPackageCall returns null.
     */
    override suspend fun getUserDataByPackage(packageName: String): List<String>? {
        return withContext(Dispatchers.IO) {
            GameInstallHelper.blockWaitInitRun(UserDataByPackageCall(packageName)) as? List<String>
        }
    }

    override fun uninstallOrDelete(packageName: String, deleteData: Boolean) {
        GameInstallHelper.blockWaitInitRun(UninstallOrDeleteCall(packageName, deleteData)) as Unit
    }

    override fun deleteUserDataCacheAll() {
        GameInstallHelper.blockWaitInitRun(DeleteUserDataCacheAllCall) as Unit
    }

    override fun getLaunchIntent(userId: Int, packageName: String?): Intent?=
        GameInstallHelper.blockWaitInitRun(LaunchIntentCall(packageName,userId)) as Intent?


    override suspend fun deleteAppButSaveUserData(packageName: String): Boolean {
        // DeleteAppCall gives true only when MetaCore reports exactly true; exceptions and null
        // become false.
        return withContext(Dispatchers.IO) {
            GameInstallHelper.blockWaitInitRun(DeleteAppCall(packageName))  as Boolean
        }
    }

    /**
     * KillAppCall always targets user 0.
     */
    override fun killApp(packageName: String) {
        GameInstallHelper.blockWaitInitRun(KillAppCall(packageName))  as Unit
    }



    override fun isAppActive(packageName: String): Boolean {
        return GameInstallHelper.blockWaitInitRun(IsAppActiveCall(packageName)) as Boolean
    }

    override fun isAppInstalled(packageName: String): Boolean {
        // Answers from GameInstallHelper's local record only when the engine is ready and
        // PluginBootstrap.loaded is false; otherwise IsAppInstalledCall asks MetaCore.
        if (GameInstallHelper.isBrilaRiaReady() && !PluginBootstrap.loaded) {
            return GameInstallHelper.isAppInstalledLocal(packageName)
        }
        return GameInstallHelper.blockWaitInitRun(IsAppInstalledCall(packageName)) as Boolean
    }


    override fun version(): String {
        // Source order: MetaCore when PluginBootstrap.usesBrilaRia(), else a non-empty
        // GameInstallHelper.version(), else VersionCall; e.g. ready, not using BrilaRia and an
        // empty local version ends at VersionCall.
        if (GameInstallHelper.isBrilaRiaReady()) {
            if(PluginBootstrap.usesBrilaRia()){
                Logger.log("VirtualCore MetaCore.get().version(): ${MetaCore.get().version()}")
                return MetaCore.get().version()
            }else{
                val version = GameInstallHelper.version()
                Logger.log("VirtualCore VirtualCore.version: ${GameInstallHelper.version()}")
                if(version.isNotEmpty()){
                    return  version
                }
            }
        }
        return GameInstallHelper.blockWaitInitRun(VersionCall) as String
    }

    /**
     * Fallbacks: non-empty MetaCore list, then GameInstallHelper.localInstalledPackages() sorted, then an empty list.
     */
    override fun getInstalledAppPackageNames(): List<String> {
        if (GameInstallHelper.isBrilaRiaReady()) {
            val fromCore = if (PluginBootstrap.usesBrilaRia()) {
                // Exceptions from MetaCore become null, which moves on to the GameInstallHelper.localInstalledPackages() fallback.
                kotlin.runCatching {
                    MetaCore.get().getInstalledAppPackageNames()
                }.getOrNull()
            } else {
                null
            }
            // Example: MetaCore returning [] or throwing leaves fromCore empty or null, so the
            // local set is used; a local set {b, a} comes back as [a, b].
            if (!fromCore.isNullOrEmpty()) return fromCore
            // MetaCore 未给出包名时回退到 B() 返回的集合
            return kotlin.runCatching {
                // A throw from localInstalledPackages() also ends in a new empty ArrayList instead
                // of propagating.
                GameInstallHelper.localInstalledPackages()
            }.getOrNull()?.sorted() ?: ArrayList()
        }
        // When not ready, the whole answer comes from InstalledPackagesCall, which never returns
        // null.
        return GameInstallHelper.blockWaitInitRun(InstalledPackagesCall) as List<String>
    }
}
