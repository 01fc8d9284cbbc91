/*
 * Forwards crash reports from the g_2 callback interface to CrashReporter.reportCrash, with mode
 * choosing whether the report is marked native.
 */
package crash

import android.content.Context
import analytics.core.ProcessType
import g4.g_2

internal class CrashCallback(
    private val crashReporter: CrashReporter,
    private val context: Context,
    private val processType: ProcessType,
    private val mode: Int,
) : g_2 {

    override fun a(errorMessage: String?, errorStack: String?, crashKey: String?) {
        // Mode 0 reports a Java crash and any other value a native one, and CrashReporter creates
        // these with 0 and 1. A null argument throws NullPointerException at !! before anything is
        // reported.
        when (mode) {
            0 -> crashReporter.reportCrash(
                context = context,
                processType = processType,
                errorMessage = errorMessage!!,
                errorStack = errorStack!!,
                crashKey = crashKey!!,
                native = false,
            )
            else -> crashReporter.reportCrash(
                context = context,
                processType = processType,
                errorMessage = errorMessage!!,
                errorStack = errorStack!!,
                crashKey = crashKey!!,
                native = true,
            )
        }
    }
}
