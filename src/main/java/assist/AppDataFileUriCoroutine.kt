/*
 * Packs a package's app data files into one zip archive and hands out a content URI for it. invoke
 * looks up the file list and removes any earlier archive. It then compresses the files on the IO
 * dispatcher, with paths relative to this app's data directory. Finally it wraps the archive in a
 * FileProvider URI and grants read access to another package. It returns null when pkg is null,
 * when no file list exists, or when zipping reports failure.
 */
package assist

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import app.download2.AppDataPaths
import app.net.Logger
import app.util2.zipFilesCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import brilaria.delegate.KernelHolder

class AppDataFileUriCoroutine(
    private val pkg: String?,
    private val callHandler: AssistCallHandler,
) {

    suspend fun invoke(): Uri? {
        Logger.debug("OnCallImpl getAppDataFileUri " + Thread.currentThread().name)
        val files = KernelHolder.getAppDataFiles(pkg ?: return null)
        files ?: return null
        val assistDataFile = AppDataPaths.dataZipFile(pkg)
        assistDataFile.parentFile?.takeIf { !it.exists() }?.mkdirs()
        if (assistDataFile.exists()) {
            assistDataFile.delete()
        }
        // dataDir exists on Context only from API 24 (N); older releases read the same path from
        // applicationInfo.
        val rootFolder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            callHandler.application.dataDir.absolutePath
        } else {
            callHandler.application.applicationInfo.dataDir
        }
        val targetPath = assistDataFile.absolutePath
        val success = withContext(Dispatchers.IO) {
            // Using the data root as base keeps entry names relative, so saveAppData can extract
            // the archive back into the same root.
            zipFilesCoroutine(src = files, dest = targetPath, base = rootFolder, storeOnly = false, comment = null)
        }
        return if (success) {
            val uri = FileProvider.getUriForFile(
                callHandler.application,
                "com.meta.box.assist64.fileprovider",
                assistDataFile,
            )
            callHandler.application.grantUriPermission(
                "com.meta.box",
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            uri
        } else {
            null
        }
    }
}
