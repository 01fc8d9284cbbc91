/*
 * Adds crash-time context to crash reports: the active thread count as a key-value extra, and a
 * text list of running app processes as extra bytes.
 */
package assist

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import com.tencent.bugly.crashreport.CrashReport

class CrashExtraCallback(val application: Application) : CrashReport.CrashHandleCallback() {
    override fun onCrashHandleStart(
        type: Int,
        errorType: String?,
        errorMessage: String?,
        errorStack: String?
    ): MutableMap<String, String> {
        return mutableMapOf<String, String>().apply {
            this["ThreadActiveCount"] = Thread.activeCount().toString()
        }
    }

    override fun onCrashHandleStart2GetExtraDatas(
        type: Int,
        errorType: String?,
        errorMessage: String?,
        errorStack: String?
    ): ByteArray? {
        // Any exception while building the text makes the method return null, so no extra bytes
        // are attached.
        try {
            val processes = runCatching {
                (application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
            }.getOrNull()
            // Each entry reads as name - pid, one per line; if the list cannot be read, the result
            // is the text RunningProcess:null.
            val process = processes
                ?.map { "${it.processName} - ${it.pid}" }
                ?.joinToString("\n")
            return "RunningProcess:$process \n".toByteArray()
        } catch (e: Exception) {
        }

        return null
    }
}
