package app.assist

import android.app.Application
import android.os.IBinder
import app.download.GameDownloaderInteractor
import assist.AssistCallHandler
import assist.AssistDownloadCallback
import assist.AssistDownloadCallback2
import assist.DownloadCallbackProvider
import assist.KoinAssistServiceProvider
import assist.ProviderLambda
import assist.UninstallGameJob
import kotlinx.coroutines.CoroutineScope

/**
 * What the host bridge holds in each process: the downloader interactor, the call handler the
 * host's code 22 reaches, the IAssistService binder, the download callback that forwards events to
 * the host, and an IO scope.
 */
class GameDownloaderInteractorHolder(
    val context: Application,
    val isMainProcess: Boolean,
    val bridge: AssistCallHandler,
) {
    val interactor: GameDownloaderInteractor by lazy(KoinAssistServiceProvider)
    val binder: AssistDownloadCallback by lazy { AssistDownloadCallback(this) }
    val client: IBinder get() = binder.asBinder()
    val callback: AssistDownloadCallback2 by lazy { DownloadCallbackProvider(this)() }
    val scope: CoroutineScope by lazy { ProviderLambda() as CoroutineScope }

    fun getDownloader() = interactor

    suspend fun protectedLaunchProxy(packageName: String, gameId: Long) {
        UninstallGameJob(this, gameId, packageName).run()
    }
}
