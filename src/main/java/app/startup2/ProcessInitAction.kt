/*
 * Initializes the assist layer for the current process. It fills HostAssist's static fields from
 * the project and subscribes the holder's callback to downloader events. Only in the main process
 * does it also expose the holder's binder through AssistProvider and launch a host client update.
 */
package app.startup2

import assist.ActionEventReporter
import assist.AssistCallHandler
import app.assist.GameDownloaderInteractorHolder
import assist.UpdateHostClientAction
import host.AppHost
import assist.provider.HostAssist
import com.meta.box.assist.function.bridge.AssistProvider
import kotlinx.coroutines.launch

class ProcessInitAction(private val project: AppHost) : () -> Unit {
    override fun invoke() {
        val application = project.application
        val isMainProcess = project.isMainProcess
        val holder = GameDownloaderInteractorHolder(
            application, isMainProcess, AssistCallHandler(project.application)
        )
        val isDebug = project.startup.isDebugEnabled
        if (isMainProcess) {
            AssistProvider.binder = holder.binder
        }
        HostAssist.application = application
        HostAssist.isDebug = isDebug
        HostAssist.isStandalone = false
        HostAssist.isMainProcess = isMainProcess
        val downloader = holder.getDownloader()
        val callback = holder.callback
        downloader.listenerBus.add(callback)
        if (isMainProcess) {
            // The update runs asynchronously on holder.scope, so invoke returns before it
            // completes.
            holder.scope.launch {
                UpdateHostClientAction(holder).update()
            }
        }
        HostAssist.callback = ActionEventReporter()
    }
}
