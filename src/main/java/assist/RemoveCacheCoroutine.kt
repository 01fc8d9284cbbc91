/*
 * Deletes a package's app data files and its cached data archive, returning a bundle with false
 * only when pkg is null. Each deletion runs in runCatching, so failures are ignored and the result
 * is still true, as it is when no file list exists.
 */
package assist

import android.os.Bundle
import androidx.core.os.bundleOf
import app.download2.AppDataPaths
import app.net.Logger
import java.io.File
import brilaria.delegate.KernelHolder

class RemoveCacheCoroutine(private val pkg: String?) {

    suspend fun invoke(): Bundle {
        Logger.debug("OnCallImpl removeCacheAppDataFile " + Thread.currentThread().name)
        KernelHolder.getAppDataFiles(pkg ?: return bundleOf("metaapp_assist_boolean_extras_key" to false))?.forEach { f ->
            val file = File(f)
            runCatching { file.deleteRecursively() }
        }
        val zipFile = AppDataPaths.dataZipFile(pkg)
        runCatching { zipFile.deleteRecursively() }
        return bundleOf("metaapp_assist_boolean_extras_key" to true)
    }
}
