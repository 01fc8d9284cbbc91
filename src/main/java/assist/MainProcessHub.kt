/*
 * Holds the main process's IPC state: method callbacks listed by method name, and a binder that
 * records each game process's callback interface by pid. Each map is read and written under its
 * own lock, since binder calls arrive on binder threads.
 */
package assist

import android.os.Bundle
import app.ipc.MainProcessInterface
import app.ipc.OtherProcessInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Main-process end of MainProcessInterface: the game processes' callbacks by pid, and the method
 * callbacks that code 2 (call) runs.
 */
object MainProcessHub {
    val methodCallbacks = HashMap<String, MutableList<(Int, String, Int, String?, Bundle?) -> Unit>>()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val CallBackBinder = MainProcessBinder()

    fun addMethodCallback(method: String, callback: (Int, String, Int, String?, Bundle?) -> Unit) {
        // Callbacks for one method accumulate in registration order; registering the same callback
        // again adds it a second time.
        synchronized(methodCallbacks) { methodCallbacks.getOrPut(method) { ArrayList() }.add(callback) }
    }

    class MainProcessBinder : MainProcessInterface.MainProcessStub() {
        val callbacks = HashMap<Int, Pair<String?, OtherProcessInterface>>()

        override fun registerCallback(pid: Int, packageName: String?, callback: OtherProcessInterface?) {
            synchronized(callbacks) {
                // A null callback removes the pid's entry; a second registration for a pid
                // replaces the first.
                if (callback == null) callbacks.remove(pid) else callbacks[pid] = packageName to callback
            }
        }

        fun unregisterCallback(pid: Int, packageName: String?) {
            synchronized(callbacks) { callbacks.remove(pid) }
        }

        fun callbacksOf(packageName: String): List<OtherProcessInterface> = synchronized(callbacks) {
            callbacks.values.filter { it.first == packageName }.map { it.second }
        }
    }
}
