/*
 * Implements the assist service binder so a caller can register or clear a download callback for
 * one task. Each registration goes into the host client's callbacks map under the task id, paired
 * with a ProcessLink built from the callback's binder. Passing a null callback removes the task's
 * entry. Before an entry is replaced or removed, the earlier link's binder is unlinked.
 */
package assist

import app.assist.GameDownloaderInteractorHolder
import android.os.IBinder
import app.assist.ipc.IAssistService
import app.callback.IAssistDownloadCallback
import assist.provider.HostAssist
import app.net.Logger

class AssistDownloadCallback(val client: GameDownloaderInteractorHolder) : IAssistService.Stub() {

    override fun addDownloadCallback(
        taskId: Int,
        processName: String,
        notifyProgress: Boolean,
        callback: IAssistDownloadCallback?
    ) {
        Logger.log("AssistService addDownloadCallback: $taskId, $processName, $notifyProgress, $callback")
        val hostClient = HostAssist.getClient()
        // Locking on the map keeps a concurrent add or remove for the same task from running
        // between the unlink, the replacement and link().
        synchronized(hostClient.callbacks) {
            if (callback == null) {
                // Unregister: stop watching the old binder before dropping it
                val recipient = hostClient.callbacks[taskId]?.second
                if (recipient != null) {
                    // Any failure from unlinking is ignored, so the entry is still removed.
                    runCatching {
                        recipient.binder.unlinkToDeath(recipient, 0)
                    }
                }
                hostClient.callbacks.remove(taskId)
            } else {
                // Stop watching any earlier callback's binder before replacing it
                val oldRecipient = hostClient.callbacks[taskId]?.second
                if (oldRecipient != null) {
                    runCatching {
                        oldRecipient.binder.unlinkToDeath(oldRecipient, 0)
                    }
                }
                val binder: IBinder = callback.asBinder()
                val recipient = hostClient.ProcessLink(taskId, processName, notifyProgress, 0, binder)
                hostClient.callbacks[taskId] = Pair(callback, recipient)
                // link() is called only after the new pair is stored in the map.
                recipient.link()
            }
        }
    }
}
