package app.assist.bridge

import android.content.Context
import android.content.pm.PackageManager

/**
 * The host app (com.meta.box) is trusted only when it is installed and signed with this app's own
 * certificates; no certificate is written here.
 */
object HostValidator {
    const val HOST_PACKAGE = "com.meta.box"

    fun isHostInstalled(context: Context): Boolean =
        runCatching { context.packageManager.getPackageInfo(HOST_PACKAGE, 0) }.isSuccess

    fun checkHostSignature(context: Context): Boolean = verifySignature(context, HOST_PACKAGE)

    /** True when packageName is installed and signed exactly as the calling app. */
    @Suppress("DEPRECATION")
    fun verifySignature(context: Context, packageName: String): Boolean {
        val pm = context.packageManager
        val own = runCatching { pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures }.getOrNull()
        val other = runCatching { pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures }.getOrNull()
        if (own.isNullOrEmpty() || other.isNullOrEmpty()) return false
        return own.toSet() == other.toSet()
    }
}
