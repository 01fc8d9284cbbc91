/*
 * Tracks binders to host servers and download callbacks, keyed by process id, and routes outgoing
 * messages to them. Each entry pairs a binder with a ProcessLink that registers for death notice.
 * When a binder dies, the link removes its own entry and, for host links, calls reconnectHost or
 * reconnectDownload, which launch a relink on scope. report, show, send, sendEvent, dispatchAction
 * and the pay methods pack their arguments into a Bundle and pass it to dispatchOnHostMainProcess.
 * That method sends to a connected server. checkConnectHost and checkConnectHostSuspend relink
 * whichever map has no usable entry.
 */
package app.assist.bridge

import app.net.Logger
import android.app.Activity
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import app.assist.ipc.IHostServer
import app.callback.IAssistDownloadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BridgeHost {
    val scope by lazy { CoroutineScope(Dispatchers.IO) }
    private val hostCallback by lazy { HostCallback() }
    /**
     * Entries count as usable only when their ProcessLink is connected. Each map is guarded by
     * synchronizing on the map itself.
     */
    val hostServers = HashMap<Int, Pair<IHostServer?, ProcessLink?>?>()
    val callbacks = HashMap<Int, Pair<IAssistDownloadCallback?, ProcessLink?>?>()

    /**
     * Watches a host binder: type 1 is a host server, type 0 a download callback. When the binder
     * dies the entry is dropped and, for the host's own main-process binders, linked again.
     */
    inner class ProcessLink(
        val processId: Int,
        val pkgName: String,
        val isHost: Boolean,
        val type: Int,
        val binder: IBinder,
    ) : IBinder.DeathRecipient {
        // It is written by link and binderDied and read from scope threads that hold no link lock.
        @Volatile
        var connected = false

        fun link() {
            // This is true only if linkToDeath did not throw and the binder is alive right after.
            // A binder that is already dead makes linkToDeath throw, so connected stays false.
            connected = runCatching { binder.linkToDeath(this, 0) }.isSuccess && binder.isBinderAlive
        }

        override fun binderDied() {
            connected = false
            runCatching { binder.unlinkToDeath(this, 0) }
            val map = if (type == 1) hostServers else callbacks
            synchronized(map) {
                // This is an identity check. The entry is removed only while it still holds this
                // link, so a newer link stored under the same process id is kept.
                if (map[processId]?.second === this) map.remove(processId)
            }
            Logger.debug("binderDied $pkgName $processId type:$type")
            if (isHost) {
                if (type == 1) reconnectHost() else reconnectDownload()
            }
        }
    }

    fun reconnectHost() {
        scope.launch { tryLinkMainProcessHostServer() }
    }

    fun reconnectDownload() {
        scope.launch { tryLinkMainProcessDownloadCallback() }
    }

    /**
     * Each map is locked only while it is tested. The relink then runs directly and is awaited.
     * Example: if hostServers holds only an entry whose link is disconnected, none is true and the
     * server relink runs.
     */
    suspend fun checkConnectHostSuspend() {
        if (synchronized(hostServers) { hostServers.values.none { it?.first != null && it.second?.connected == true } }) {
            tryLinkMainProcessHostServer()
        }
        if (synchronized(callbacks) { callbacks.values.none { it?.first != null && it.second?.connected == true } }) {
            tryLinkMainProcessDownloadCallback()
        }
    }

    /** Reports an event of the app (for example "launchGameStart") to the host. */
    fun report(action: String, data: Bundle) = dispatchOnHostMainProcess(action, data)

    /** Asks the host to show its screen of this action type for the given activity's game. */
    fun show(actionType: Int, extras: Bundle?, activity: Activity) {
        dispatchOnHostMainProcess("show", actionBundle(actionType, extras))
    }

    fun send(code: Int, params: Map<String, Any?>) {
        // Every params value must be a type that bundleOf accepts. Otherwise it throws
        // IllegalArgumentException on the caller's thread, before anything is launched.
        dispatchOnHostMainProcess("send", actionBundle(code, bundleOf(params)))
    }

    fun sendEvent(code: Int, params: Map<String, Any?>, activity: Activity?) {
        dispatchOnHostMainProcess("sendEvent", actionBundle(code, bundleOf(params)))
    }

    fun sendEvent(name: String, params: Map<String, Any?>) {
        dispatchOnHostMainProcess(name, bundleOf(params))
    }

    fun dispatchAction(code: Int, params: Map<String, Any?>) {
        dispatchOnHostMainProcess("dispatchAction", actionBundle(code, bundleOf(params)))
    }

    /** Pay requests go to the host, which owns billing. */
    fun payV1(activity: Activity, gamePackage: String, gameId: Long, jsonDataStr: String, observer: Any?) {
        dispatchOnHostMainProcess("payV1", payBundle(gamePackage, gameId, jsonDataStr, observer))
    }

    fun payV2(activity: Activity, gamePackage: String, gameId: Long, jsonDataStr: String?, observer: Any?) {
        dispatchOnHostMainProcess("payV2", payBundle(gamePackage, gameId, jsonDataStr, observer))
    }

    private fun payBundle(gamePackage: String, gameId: Long, json: String?, observer: Any?) = Bundle().apply {
        (observer as? IInterface)?.let { putBinder("metaapp_assist_binder_key", it.asBinder()) }
        putString("metaapp_assist_pkg_key", gamePackage)
        putLong("metaapp_assist_game_id_key", gameId)
        putString("metaapp_assist_extras_key", json)
    }

    private fun actionBundle(code: Int, extras: Bundle?) = Bundle().apply {
        putInt("metaapp_act_action_type_key", code)
        // putAll runs after the code is written, so an extras key equal to the action-type key
        // replaces the code.
        if (extras != null) putAll(extras)
    }

    private fun bundleOf(params: Map<String, Any?>) = androidx.core.os.bundleOf(*params.toList().toTypedArray())

    fun dispatchOnHostMainProcess(
        action: String,
        data: Bundle,
    ) {
        // The caller returns at once and never learns whether a server received the message.
        scope.launch {
            // dispatch to the first connected host server, if any
            synchronized(hostServers) {
                // The first connected entry in HashMap order is chosen. If none is connected,
                // nothing is sent, queued or relinked. Errors from dispatchMessage are swallowed
                // by runCatching while the hostServers lock is held.
                hostServers.values.firstOrNull { it?.second?.connected == true }?.first?.let { server ->
                    runCatching {
                        server.dispatchMessage(action, data)
                    }
                }
            }
        }
    }

    /**
     * The relinks start through reconnectHost and reconnectDownload, which launch again, so they
     * run outside the map locks.
     */
    fun checkConnectHost() {
        scope.launch {
            synchronized(hostServers) {
                hostServers.values
                    .firstOrNull { it?.first != null && it.second?.connected == true }
                    ?.first
                    ?: run {
                        Logger.debug("checkConnectHost host server is null")
                        reconnectHost()
                    }
            }
            synchronized(callbacks) {
                callbacks.values
                    .firstOrNull { it?.first != null && it.second?.connected == true }
                    ?.first
                    ?: run {
                        Logger.debug("checkConnectHost download callback is null")
                        reconnectDownload()
                    }
            }
        }
    }
}
