/*
 * Fetches a download-callback binder from the host's content provider in the main process and
 * stores it, with a ProcessLink of type 0, in the BridgeHost callbacks map. The run block yields
 * null outside the main process, when the host install or signature check fails, or when the
 * provider call throws, and the function then returns without retrying. If the call succeeds but
 * no binder comes back, it waits 3 seconds and hands off to reconnectDownload.
 */
package app.assist.bridge

import app.callback.IAssistDownloadCallback
import app.net.Logger
import assist.provider.HostAssist
import kotlinx.coroutines.delay

internal suspend fun BridgeHost.tryLinkMainProcessDownloadCallback() {

    val application = HostAssist.application!!

    val data = run {

        if (!HostAssist.isMainProcess) {

            Logger.fine("getHostMainDownloadCallback only in Main Process")

            return@run null
        }

        if (!HostValidator.isHostInstalled(application) || !HostValidator.checkHostSignature(application)) {

            Logger.fine("getHostMainDownloadCallback host invalid")

            return@run null
        }

        val hostUri = HostAssist.getAssistUri(null)

        runCatching {

            val bundle =
                application.contentResolver.call(hostUri, "getHostMainDownloadCallback", null, null)

            val binder = bundle?.getBinder("metaapp_assist_binder_key")

            // When the bundle or the pid key is missing, the value is -1, and the entry is then
            // stored under key -1.
            val hostPid = bundle?.getInt("metaapp_assist_pid_key", -1) ?: -1

            val remoteInterface = binder?.let {
                // A binder owned by this same process returns its local object, which is used
                // directly; a remote binder has no local interface, so it is wrapped in a proxy.
                it.queryLocalInterface("com.meta.box.assist.library.callback.IAssistDownloadCallback")
                    ?.takeIf { localInterface -> localInterface is IAssistDownloadCallback } as? IAssistDownloadCallback
                    ?: IAssistDownloadCallback.DownloadCallbackStub.DownloadCallbackProxy(it)
            }

            return@run Pair(hostPid, remoteInterface)

        }.getOrNull()
    } ?: return

    val hostPid = data.first

    val remoteInterface = data.second

    if (remoteInterface != null) {

        // The link is built, stored and linked under the callbacks lock, so other users of the map
        // never see the entry without its ProcessLink.
        synchronized(callbacks) {

            val processLink = ProcessLink(
                processId = hostPid,
                pkgName = "com.meta.box",
                isHost = true,
                type = 0,
                binder = remoteInterface.asBinder()
            )

            callbacks.put(hostPid, Pair(remoteInterface, processLink))

            processLink.link()
        }
    } else {

        delay(3000L)

        reconnectDownload()
    }
}
