package apk

import android.content.Context
import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat
import com.meta.box.assist.data.model.ApkInfo
import java.io.File

/** Reads package name, label, version and icon of an APK file; null when the file does not parse. */
fun Context.loadApkInfo(file: File): ApkInfo? {
    val pm = packageManager
    val info: PackageInfo = pm.getPackageArchiveInfo(file.absolutePath, 0) ?: return null
    val app = info.applicationInfo ?: return null
    app.sourceDir = file.absolutePath
    app.publicSourceDir = file.absolutePath
    return ApkInfo(
        packageName = info.packageName,
        appName = app.loadLabel(pm).toString(),
        versionName = info.versionName ?: "",
        versionCode = PackageInfoCompat.getLongVersionCode(info),
        icon = app.loadIcon(pm),
        fileSize = file.length(),
        localPath = file.absolutePath
    )
}
