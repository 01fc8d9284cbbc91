/*
 * Declares the engine operations the app calls: waiting for the engine, launching, resuming and
 * killing games, uninstalling them, and reading or deleting their user data.
 */
package brilaria.delegate

import android.content.Intent

/** The engine facade that MetaDelegates.brilaRiaProvider serves. */
interface IBrilaRiaDelegate {
    fun waitForEngine()
    fun launchApp(packageName: String, businessType: String): Int
    fun deleteUserDataCache(packageName: String)
    fun resumeOrLaunchApp(packageName: String): Boolean
    fun uninstallAll(deleteData: Boolean)
    /**
     * The nullable list means callers must tell a null apart from an empty list.
     */
    suspend fun getUserDataByPackage(packageName: String): List<String>?
    fun uninstallOrDelete(packageName: String, deleteData: Boolean)
    fun deleteUserDataCacheAll()
    fun getLaunchIntent(userId: Int, packageName: String?): Intent?
    suspend fun deleteAppButSaveUserData(packageName: String): Boolean
    fun killApp(packageName: String)
    fun isAppActive(packageName: String): Boolean
    fun isAppInstalled(packageName: String): Boolean
    fun version(): String
    fun getInstalledAppPackageNames(): List<String>
}
