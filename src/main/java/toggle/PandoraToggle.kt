/*
 * Reads toggle values by key, using the runtime type of the default value to choose how a stored
 * or returned string is parsed. `getToggle` first checks a local MMKV store under a key prefixed
 * with the current pandora id. If that entry is missing or empty, it queries the host through a
 * content URI, caches the raw answer and converts it. The Koin lookups behind `contextLazy` and
 * `pandoraLazy` throw unless Koin has started, so no toggle can be read before that.
 */
package toggle

import android.content.Context
import app.host.provider.HostDataProvider
import app.kvstore.KvStores
import app.net.Logger
import assist.provider.HostAssist
import org.koin.core.context.GlobalContext
import com.meta.box.assist.library.model.CursorResult

object PandoraToggle {
    val contextLazy = lazy(ContextLookup)

    val pandoraLazy = lazy(PandoraLookup)

    val expiryLazy =
        lazy {
            // The default is an Int, and both the cached and queried paths then return an Int, so
            // the cast holds.
            getToggle("control_game_token_expired_time", 720) as Int
        }

    val log get() = expiryLazy.value

    val kvStores get() = pandoraLazy.value

    object PandoraLookup : () -> KvStores {
        override fun invoke(): KvStores {
            val koin = GlobalContext.getOrNull() ?: throw IllegalStateException("KoinApplication has not been started")
            return koin.get<KvStores>()
        }
    }

    object ContextLookup : () -> Context {
        override fun invoke(): Context {
            val koin = GlobalContext.getOrNull() ?: throw IllegalStateException("KoinApplication has not been started")
            return koin.get<Context>()
        }
    }

    fun getToggle(key: String, o: Any): Any {
        // The cache is read from the Koin-provided store, while `lookup` writes to the store
        // returned by `HostDataProvider.getStore()`.
        val value = pandoraLazy.value.pandoraIdStore
        val defaultValue = o
        // Asks the host for the toggle and caches the answer locally
        fun lookup(): Any {
            val context = contextLazy.value
            val key = key
            val defaultValue = o
            // The numeric type code goes in the URI path so the host knows how to read `defValue`;
            // an unsupported default type returns the default without querying.
            val queryType = when (defaultValue) {
                is Int -> 0L
                is Long -> 1L
                is Float -> 2L
                is Double -> 3L
                is Boolean -> 4L
                is String -> 5L
                else -> {
                    Logger.instance.log("queryPandoraAbConfig error type $key")
                    return defaultValue
                }
            }

            val cursor = HostDataProvider.queryCursor(
                context,
                HostAssist.getAssistUri(
                    "pandoraToggle/$queryType?key=$key&defValue=${defaultValue.toString()}"
                ),
            )
            val t = CursorResult.fromCursor(cursor).run t@{
                if (this.isSucceed()) {
                    val value = this.data
                    val t = HostDataProvider.getStore().pandoraIdStore
                    val pandoraKey = "${t.currentPandoraId}-$key"
                    // A failed cache write is ignored, so the value is still returned and simply
                    // queried again next time.
                    runCatching {
                        t.mmkv.putString(pandoraKey, value)
                        true
                    }.getOrDefault(false)

                    // Unparsable answers fall back to the default: with default 720, "1440" gives
                    // 1440, while "abc" or null gives 720. Booleans accept only exactly "true" or
                    // "false".
                    return@t when (defaultValue) {
                        is Int -> value?.toIntOrNull() ?: defaultValue
                        is Long -> value?.toLongOrNull() ?: defaultValue
                        is Float -> value?.toFloatOrNull() ?: defaultValue
                        is Double -> value?.toDoubleOrNull() ?: defaultValue
                        is Boolean -> when (value) {
                            "true" -> true
                            "false" -> false
                            else -> defaultValue
                        }
                        is String -> value ?: defaultValue.toString()
                        else -> defaultValue
                    }
                } else {
                    Logger.instance.log("queryPandoraAbConfig query error $key ${this.message}")
                    return defaultValue
                }
            }
            return t ?: defaultValue
        }

        // The key includes the current pandora id, so a new id misses the cache and triggers a
        // fresh query.
        val pandoraKey = "${value.currentPandoraId}-$key"
        return value.mmkv.run {
            if (!containsKey(pandoraKey)) {
                return@run lookup()
            }
            val pandoraCacheValue = getString(pandoraKey, "")
            // An empty cached string counts as missing, so such keys are queried on every call.
            if (pandoraCacheValue.isNullOrEmpty()) {
                return@run lookup()
            }

            // Same conversion rules as `lookup`; for other default types, the raw cached string is
            // returned.
            return when (o) {
                is Int -> pandoraCacheValue?.toIntOrNull() ?: o
                is Long -> pandoraCacheValue?.toLongOrNull() ?: o
                is Float -> pandoraCacheValue?.toFloatOrNull() ?: o
                is Double -> pandoraCacheValue?.toDoubleOrNull() ?: o
                is Boolean -> when (pandoraCacheValue) { "true" -> true; "false" -> false; else -> o }
                is String -> pandoraCacheValue ?: o.toString()
                else -> pandoraCacheValue
            }
        }
    }
}
