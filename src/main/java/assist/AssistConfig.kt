/*
 * Overrides a public field of the build configuration class by reflection and, when that succeeds,
 * mirrors the value into the key-value store under the field's name. The store is looked up from
 * the Koin global context on first use and reused after that.
 */
package assist

import com.meta.box.assist.BuildConfig
import app.kvstore.KvStores
import app.net.Logger
import org.koin.core.context.GlobalContext

object AssistConfig {

    /**
     * Lazy, so Koin is first queried when the store is first needed, which requires the global
     * context to be started by then.
     */
    private val kvStoreLazy = lazy { GlobalContext.get().get<KvStores>() }

    private val buildConfigClass = BuildConfig::class.java

    fun getKvStore(): KvStores = kvStoreLazy.value

    fun setConfigField(fieldValue: Any, fieldName: String) {
        // A missing field makes getField throw, and getOrNull turns that into null, so only the
        // log line runs; a failed set skips the store write without logging.
        runCatching { buildConfigClass.getField(fieldName) }
            .getOrNull()?.run {
                runCatching {
                    isAccessible = true
                    set(buildConfigClass, fieldValue)
                }.onSuccess {
                    // Only String, Int, Boolean, Float and Long values are stored; any other type
                    // changes the field but persists nothing.
                    when (fieldValue) {
                        is String -> {
                            getKvStore().getMetaAppStore().mmkv.putString(fieldName, fieldValue)
                        }
                        is Int -> {
                            getKvStore().getMetaAppStore().mmkv.putInt(fieldName, fieldValue)
                        }
                        is Boolean -> {
                            getKvStore().getMetaAppStore().mmkv.putBoolean(fieldName, fieldValue)
                        }
                        is Float -> {
                            getKvStore().getMetaAppStore().mmkv.putFloat(fieldName, fieldValue)
                        }
                        is Long -> {
                            getKvStore().getMetaAppStore().mmkv.putLong(fieldName, fieldValue)
                        }
                    }
                }
            } ?: kotlin.run {
            Logger.d("fieldName: ${fieldName} Not Find!")
        }
    }
}
