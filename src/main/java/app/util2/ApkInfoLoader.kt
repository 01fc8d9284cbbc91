/*
 * Reads the package name, label, version, icon, size and path of an apk file that need not be
 * installed. load first tries PackageManager.getPackageArchiveInfo. When that returns null, it
 * hands an ApkInfoByReflection to GameInstallHelper.runBlock and casts the result to ApkInfo?.
 */
package app.util2

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.meta.box.assist.data.model.ApkInfo
import brilaria.delegate.GameInstallHelper
import java.io.File

class ApkInfoLoader(
    private val context: Context,
    private val apkFile: File
) {

    fun load(): ApkInfo? {
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_ACTIVITIES)
        if (packageInfo == null) {
            return GameInstallHelper.runBlock(ApkInfoByReflection(context, apkFile)) as ApkInfo?
        }
        val applicationInfo = packageInfo.applicationInfo ?: return null
        // Setting both paths to the apk lets getApplicationLabel and loadIcon read resources from
        // the archive itself.
        applicationInfo.sourceDir = apkFile.absolutePath
        applicationInfo.publicSourceDir = apkFile.absolutePath
        val packageName = applicationInfo.packageName ?: ""
        val gameTitle = packageManager.getApplicationLabel(applicationInfo)?.toString() ?: ""
        val versionName = packageInfo.versionName.orEmpty()
        // From API 28, longVersionCode also carries the major version in its upper 32 bits; older
        // releases only have the int versionCode.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
        val drawable = applicationInfo.loadIcon(packageManager)
        return ApkInfo(
            packageName, gameTitle, versionName, versionCode, drawable, apkFile.length(),
            apkFile.absolutePath
        )
    }
}
