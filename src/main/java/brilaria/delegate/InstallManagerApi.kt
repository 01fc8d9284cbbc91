/*
 * Declares the engine installer's calls; KernelHolder.PathResolver turns the string
 * appendPackageForXRedirectIO returns into the game's redirected File.
 */
package brilaria.delegate

import android.content.pm.Signature

/** The engine's installer, served by MetaDelegates.installManagerProvider. */
interface InstallManagerApi {
    fun accept(packageName: String, signatures: Array<Signature>): Boolean
    fun appendPackageForXRedirectIO(path: String, packageName: String): String
    fun acceptFailureCause(): Int
    fun dex2oat(path: String, odexPath: String, is64bit: Boolean): Boolean
    fun disableLocalDex2OatRedirect()
}
