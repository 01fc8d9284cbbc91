/*
 * Writes the page logger's log count and its crash-log snapshot keys, one per line, into crash
 * event parameters. It skips this when the page logger is uninitialized.
 */
package analytics.core

import crash.CrashEventParams

internal object PageLogParamsWriter : (ParamsSource, CrashEventParams) -> Unit {
    override fun invoke(source: ParamsSource, params: CrashEventParams) {
        Pandora2.init()
        if (!Pandora2.isPageLoggerInitialized()) return
        val pageLogger = Pandora2.pageLogger
        // If building the text throws, the crash-log size and the stack trace are written instead.
        val pageLog = try {
            "log count ${pageLogger.logCount} \n ${pageLogger.crashLogs.snapshot().keys.joinToString("\n")}"
        } catch (e: Exception){
            "shit!!! \n log count ${pageLogger.crashLogs.size()}\n${e.stackTraceToString()}"
        }
        params.realPut("app_page_log", pageLog)
        params.realPut("app_page_log_count", Pandora2.pageLogger.logCount)
    }
}
