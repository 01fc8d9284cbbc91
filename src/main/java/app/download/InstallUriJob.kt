package app.download

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber
import java.io.File

/**
 * IAssistService code 17: copies the APK behind the uri into the cache and installs it with
 * installVA. A uri that cannot be read reports failure.
 */
fun InstallUriJob(
    callback: (Boolean) -> Unit,
    interactor: GameDownloaderInteractor,
    pkg: String,
    gameId: Long,
    uri: Uri,
): suspend CoroutineScope.() -> Unit = {
    val file = File(interactor.context.cacheDir, "install_uri/$pkg.apk")
    val copied = runCatching {
        file.parentFile?.mkdirs()
        interactor.context.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
    }.onFailure { Timber.e(it, "InstallUriJob %s", uri) }.isSuccess
    if (copied) {
        interactor.installVA(pkg, callback, gameId, file)
    } else {
        callback(false)
    }
}
