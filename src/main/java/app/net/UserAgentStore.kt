/*
 * Keeps the user agent in memory and in a key-value store, reading a fresh value from a content
 * provider under an authority built from the app's own package name.
 */
package app.net

import android.content.Context
import android.net.Uri
import java.util.concurrent.atomic.AtomicBoolean

class UserAgentStore(
    private val context: Context,
    private val kvCache: KeyValueStore
) {
    @Volatile
    var userAgent: String = ""
        private set
    internal val loading = AtomicBoolean(false)

    fun fetchUserAgent(): String? {
        val value = runCatching {
            val uri = Uri.parse("content://${context.packageName}.pandora.useragent")
            // Any failure in the provider call yields null, and a null or empty answer falls back
            // to the stored value under key_user_agent.
            val bundle = context.contentResolver.call(uri, "", null, null)
            bundle?.getString("userAgent")
        }.getOrNull()
        if (!value.isNullOrEmpty()) {
            kvCache.putString("key_user_agent", value)
            userAgent = value
            if (LogUtil.instance.isDebugEnabled()) {
                LogUtil.logger.debug(LogUtil.TAG, "curr userAgent:$value")
            }
            return value
        }
        userAgent = kvCache.getString("key_user_agent")
        return userAgent
    }

    /**
     * Polls the in-memory value every 10 ms for at most 500 ms, about 50 checks. With
     * waitIfMissing false it checks once and returns the empty string if nothing is set.
     */
    fun awaitUserAgent(waitIfMissing: Boolean): String {
        var waited = 0L
        val timeoutMs = 500L
        while (waited < timeoutMs) {
            val current = userAgent
            if (current.isNotEmpty()) {
                return current
            }
            if (!waitIfMissing) {
                break
            }
            Thread.sleep(10)
            waited += 10
        }
        return ""
    }
}
