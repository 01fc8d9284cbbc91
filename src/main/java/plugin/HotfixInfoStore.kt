/*
 * Calls getter with key and turns any thrown exception into null.
 */
package plugin

internal object HotfixInfoStore {
    fun readField(key: String, getter: (String) -> String): String? = runCatching { getter(key) }.getOrNull()
}
