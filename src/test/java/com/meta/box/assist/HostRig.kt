package com.meta.box.assist

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.meta.box.function.assist.provider.DataProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part for tests: com.meta.box installed (with this app's signature unless told), its provider up. */
object HostRig {
    @Suppress("DEPRECATION")
    fun install(hostSignature: String = "cafe01", hostVersionCode: Int = 5400000): DataProvider {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("cafe01"))
        pm.installPackage(PackageInfo().apply {
            packageName = "com.meta.box"
            signatures = arrayOf(Signature(hostSignature))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.meta.box"
                metaData = Bundle().apply {
                    putInt("host_version_code", hostVersionCode)
                    putString("host_version_name", "5.40.0")
                }
            }
        })
        return Robolectric.buildContentProvider(DataProvider::class.java).create(DataProvider.AUTHORITY).get()
    }
}
