package app.host

import android.content.Context
import android.content.pm.PackageManager

/** Checks the host app com.meta.box before its provider is used. */
object HostValidator {
    private const val HOST_PACKAGE = "com.meta.box"

    fun isHostInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(HOST_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** The host must be signed with this app's signature. */
    @Suppress("DEPRECATION")
    fun isHostSupported(context: Context): Boolean = try {
        val pm = context.packageManager
        val host = pm.getPackageInfo(HOST_PACKAGE, PackageManager.GET_SIGNATURES).signatures
        val own = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        !host.isNullOrEmpty() && !own.isNullOrEmpty() && host.toSet() == own.toSet()
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
