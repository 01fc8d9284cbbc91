/*
 * Holds the shared logger, tag and debug switch for the networking code, and exposes them under
 * several alternate property and function names. logThrowable logs only in debug mode, while d and
 * e always log.
 */
package app.net

internal object LogUtil {
    /**
     * Must be assigned before any logging call, or the lateinit access throws.
     */
    lateinit var logger: Logger
    var TAG = "Pandora-Log"
    var isDebug: Boolean = false
    fun Throwable.logThrowable() {
        if (isDebug)
            logger.error(TAG, this)
    }

    // The names the SDK's callers read LogUtil by.
    var debug: Boolean
        @JvmName("debugFlag") get() = isDebug
        @JvmName("debugFlag") set(value) { isDebug = value }
    var tag: String
        get() = TAG
        set(value) { TAG = value }
    /**
     * Renamed because the getter's default JVM name would clash with the isDebugEnabled()
     * function.
     */
    @get:JvmName("isDebugEnabledProperty")
    val isDebugEnabled: Boolean get() = isDebug
    fun isDebugEnabled(): Boolean = isDebug
    /**
     * The JvmName keeps this getter apart from getInstance() below.
     */
    val instance: LogUtil @JvmName("instanceValue") get() = this
    fun getInstance(): LogUtil = this
    @JvmName("loggerFunction")
    fun getLogger(): Logger = logger
    fun logger(): Logger = logger
    /**
     * Renamed because it would share the JVM signature of the Throwable extension.
     */
    @JvmName("logThrowableOf")
    fun logThrowable(t: Throwable) = t.logThrowable()
    fun d(tag: String, message: String) = logger.debug(tag, message)
    fun e(tag: String, message: String) = logger.e(tag, message)
}
