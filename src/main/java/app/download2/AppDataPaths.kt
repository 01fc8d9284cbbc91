/*
 * Works out where downloaded app data is stored. It picks a directory once from the Android API
 * level and keeps it in lazy properties. The Koin application context is read when the object is
 * first used, so Koin must already be started.
 */
package app.download2

import android.app.Application
import android.os.Build

import java.io.File
import org.koin.core.context.GlobalContext

object AppDataPaths {
    private val appContext: Application =
        (GlobalContext.getOrNull() ?: throw IllegalStateException("KoinApplication has not been started"))
            .get(Application::class)
    val downloadDir by lazy(DownloadDirSelector)
    private val legacyDownloadDir by lazy(ExternalDownloadDirProvider)
    private val internalDownloadDir by lazy(InternalDownloadDirProvider)

    private object DownloadDirSelector : Function0<File> {

        override fun invoke(): File {
            return when {
                // Below API 24 (N), the external app-specific download folder is used; from N on,
                // the internal files folder is used.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N -> legacyDownloadDir
                else -> internalDownloadDir
            }
        }
    }

    private object ExternalDownloadDirProvider : Function0<File> {
        override fun invoke(): File {
            // getExternalFilesDir returns null when shared storage is unavailable, so the internal
            // directory is used instead.
            return appContext.getExternalFilesDir("download") ?: internalDownloadDir
        }
    }

    private object InternalDownloadDirProvider : Function0<File> {
        override fun invoke(): File {
            return File(appContext.filesDir, "download")
        }
    }

    @JvmStatic
    fun dataZipFile(packageName: String): File {
        // For a package name "com.example" this gives downloadDir/tr_app_data/com.example.zip; no
        // directory is created here.
        return File(downloadDir, "tr_app_data/$packageName.zip")
    }
}
