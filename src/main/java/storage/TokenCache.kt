package storage

import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * The game-token cache of MetaRepository, kept in memory for the life of the process.
 */
class TokenCache {
    private val values = ConcurrentHashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, type: Type): T? = values[key] as T?

    fun put(value: Any, key: String) {
        values[key] = value
    }
}
