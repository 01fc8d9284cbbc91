/*
 * Fetches the host server binder from the host's content provider in the main process and records
 * it with a ProcessLink in the hostServers map. The function gives up silently when it runs
 * outside the main process. It also gives up when the host is not installed, fails the signature
 * check, or when the provider call throws. When the call works but returns no binder, it suspends
 * for 3 seconds and then calls reconnectHost.
 */
package app.assist.bridge

import app.assist.ipc.IHostServer
import app.net.Logger
import assist.provider.HostAssist
import kotlinx.coroutines.delay

internal suspend fun BridgeHost.tryLinkMainProcessHostServer() {

    val application = HostAssist.application!!

    val data = run {

        if (!HostAssist.isMainProcess) {

            Logger.fine("getHostMainServer only in Main Process")

            return@run null
        }

        if (!HostValidator.isHostInstalled(application) || !HostValidator.checkHostSignature(application)) {

            Logger.fine("getHostMainServer host invalid")

            return@run null
        }

        val hostUri = HostAssist.getAssistUri(null)

        runCatching {

            val bundle =
                application.contentResolver.call(hostUri, "getHostMainServer", null, null)

            val binder = bundle?.getBinder("metaapp_assist_binder_key")

            // A missing bundle or missing pid key defaults to -1, which then becomes the map key.
            val hostPid = bundle?.getInt("metaapp_assist_pid_key", -1) ?: -1

            val remoteInterface = binder?.let {
                // A same-process binder yields its local IHostServer object; otherwise Stub.Proxy
                // forwards calls across processes.
                it.queryLocalInterface("com.meta.box.assist.library.service.IHostServer")
                    ?.takeIf { localInterface -> localInterface is IHostServer } as? IHostServer
                    ?: IHostServer.Stub.Proxy(it)
            }

            return@run Pair(hostPid, remoteInterface)
        }.getOrNull()
    } ?: return

    val hostPid = data.first

    val remoteInterface = data.second

    if (remoteInterface != null) {

        synchronized(hostServers) {

            // Same shape as the download-callback link, but with type 1 and kept in
            // hostServers.
            val processLink = ProcessLink(
                processId = hostPid,
                pkgName = "com.meta.box",
                isHost = true,
                type = 1,
                binder = remoteInterface.asBinder()
            )

            hostServers.put(hostPid, Pair(remoteInterface, processLink))

            processLink.link()
        }
    } else {

        delay(3000L)

        reconnectHost()
    }
}
