package app.net

import g7.a_2

internal object LogUtil {
    /**
     * Must be set before any debug logging, or the lateinit access throws.
     */
    lateinit var logger: Logger
    var TAG = "Pandora-Log"
    private val debug = a_2<Boolean>()
    var isDebug: Boolean by debug
    fun Throwable.logThrowable() {
        // Logs only in debug.
        if (isDebug)
            logger.error(TAG, this)
    }
}
