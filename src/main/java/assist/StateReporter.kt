/*
 * Sends one app or activity event from a game process to the provider at MAIN_PROCESS_URI, packing
 * package, game id, pid and process name, plus activity name, hash and task id when an activity is
 * given.
 */
package assist

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.os.Process
import app.net.Logger

/**
 * Game processes report their app and activity events to the main process through
 * MainProcessProvider ("dispatchVAProcessEvent"), which feeds ProcessRegistry.
 */
object StateReporter {
    val MAIN_PROCESS_URI: Uri = Uri.parse("content://com.meta.box.assist64.provider.mainprocess")

    fun report(packageName: String, gameId: Long, processName: String, event: String, activity: Activity?) {
        // Without an activity the context comes from ActivityThread; if neither yields one, the
        // event is dropped.
        val context = activity?.applicationContext ?: currentApplication() ?: return
        val extras = Bundle().apply {
            putString("EXTRAS_KEY_PKG", packageName)
            putLong("EXTRAS_KEY_GID", gameId)
            putInt("EXTRAS_KEY_PROCESS_ID", Process.myPid())
            putString("EXTRAS_KEY_PROCESS_NAME", processName)
            if (activity != null) {
                putString("EXTRAS_KEY_ACT_NAME", activity.javaClass.name)
                putInt("EXTRAS_KEY_ACT_HASH", activity.hashCode())
                putInt("EXTRAS_KEY_ACT_TASK_ID", activity.taskId)
            }
        }
        // A failed call, for example when no provider answers the URI, is logged and not thrown to
        // the caller.
        runCatching {
            context.contentResolver.call(MAIN_PROCESS_URI, "dispatchVAProcessEvent", event, extras)
        }.onFailure { Logger.e("StateReporter $event $packageName failed: $it") }
    }

    private fun currentApplication(): Application? = runCatching {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
    }.getOrNull()
}
