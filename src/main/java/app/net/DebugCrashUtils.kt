/*
 * Runs a suspending block and, on exception, logs and rethrows when crashOnError is set, otherwise
 * returns the fallback's result or null.
 */
package app.net

import analytics.core.ConfigHolder

suspend fun <R> debugCrashSuspend(other: (suspend (e: Exception) -> R)?, block: suspend () -> R): R? {
    return try {
        block()
    } catch (e: Exception) {
        if (ConfigHolder.config.crashOnError) {
            // 不处理异常，直接抛出
            LogUtil.instance.logThrowable(e)
            throw e
        }
        if (other != null) {
            other(e)
        } else {
            null
        }
    }
}
