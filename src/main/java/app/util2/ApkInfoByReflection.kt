/*
 * Builds an ApkInfo for an apk file by reading package fields through reflection, for when the
 * regular archive parse yields nothing. It is a function object: invoke runs loadByReflection and
 * returns its result. If an exception occurs, invoke logs it with Timber and returns null. The
 * PackageInfo comes from PackageParserHelper, and the label and icon are then resolved through the
 * PackageManager.
 */
package app.util2

import android.content.Context
import android.content.pm.ApplicationInfo
import com.meta.box.assist.data.model.ApkInfo
import timber.log.Timber
import java.io.File

class ApkInfoByReflection(
    private val context: Context,
    private val apkFile: File
) : () -> ApkInfo? {

    override fun invoke(): ApkInfo? {
        return kotlin.runCatching {
            loadByReflection()
        }.onFailure {
            Timber.e(it, "jdoe-developer getApkInfoByUnzipFile %s", apkFile)
        }.getOrNull()
    }

    private fun loadByReflection(): ApkInfo? {
        val packageManager = context.packageManager
        val packageInfo = PackageParserHelper.getPackageInfo(apkFile, 0) ?: return null
        val packageInfoClazz  = packageInfo::class.java
        // Fields are looked up by name on the runtime class; a missing field throws, and invoke
        // then returns null.
        val applicationInfo = packageInfoClazz.getDeclaredField("applicationInfo").get(packageInfo)
            as? ApplicationInfo
            ?: return null
        val versionCode = packageInfoClazz.getDeclaredField("mVersionCode").getInt(packageInfo)
        val versionName = packageInfoClazz.getDeclaredField("mVersionName").get(packageInfo)
            as? String
            ?: return null
        // Pointing both source paths at the apk lets the label and icon load from the uninstalled
        // file.
        applicationInfo.sourceDir = apkFile.absolutePath
        applicationInfo.publicSourceDir = apkFile.absolutePath
        val packageName = applicationInfo.packageName ?: ""
        val gameTitle = packageManager.getApplicationLabel(applicationInfo).toString()
        val drawable = applicationInfo.loadIcon(packageManager)
        return ApkInfo(
            packageName, gameTitle, versionName, versionCode.toLong(), drawable, apkFile.length(),
            apkFile.absolutePath
        )
    }

}
