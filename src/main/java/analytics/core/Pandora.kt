package analytics.core

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.TelephonyManager
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.db.PandoraDatabase
import app.net.KeyValueStore
import app.net.LogUtil
import app.net.MmkvStorage
import app.net.UserAgentStore
import o7.l0_2
import java.text.SimpleDateFormat
import java.util.Date

/**
 * A Context is held in a static field; requireContext guards reads made before it is assigned.
 */
@SuppressLint("StaticFieldLeak")
object Pandora {

    lateinit var context: Context
    var dateFormat: SimpleDateFormat? = null
    val cacheLazy = lazy(CacheStoreProvider)
    val dbLazy = lazy(DatabaseProvider)
    val storeLazy = lazy(StoreProvider)
    lateinit var config: PandoraConfig

    val ioDispatcher = l0_2.b

    val countryCodeLazy = lazy(CountryCodeProvider)
    val installTimeLazy = lazy(InstallTimeProvider)

    val cache: KeyValueStore
        get() = cacheLazy.value

    val requireContext: Context
        get() {
            // Fails with a readable message instead of lateinit's generic error.
            if (!this::context.isInitialized) {
                throw IllegalStateException("call Pandora.init() first")
            }
            return context
        }

    fun formatDate(timestamp: Long): String {
        var format = dateFormat
        // The format is rebuilt if it is absent or its pattern was changed. Output is eight
        // digits, year then month then day, in the default time zone.
        if (format == null || format.toPattern() != "yyyyMMdd") {
            format = SimpleDateFormat("yyyyMMdd")
            dateFormat = format
        }
        return format.format(Date(timestamp))
    }

    object CacheStoreProvider : Function0<KeyValueStore> {
        override fun invoke(): KeyValueStore {
            // Each environment ordinal gets its own store name, so cached data never mixes across
            // environments.
            val name = when (config.env.ordinal) {
                0 -> "pandora_cache"
                1 -> "pandora_cache_pre"
                2 -> "pandora_cache_test"
                else -> throw NoWhenBranchMatchedException()
            }
            if (LogUtil.getInstance().isDebugEnabled) {
                LogUtil.getLogger().e(LogUtil.TAG, "use local cache:$name")
            }
            return MmkvStorage(requireContext, name)
        }
    }

    object DatabaseProvider : Function0<AndroidSqliteDriver> {
        override fun invoke(): AndroidSqliteDriver {
            // Each environment has its own database file, named the same way as the cache.
            val name = when (config.env.ordinal) {
                0 -> "pandora"
                1 -> "pandora_pre"
                2 -> "pandora_test"
                else -> throw NoWhenBranchMatchedException()
            }
            if (LogUtil.getInstance().isDebugEnabled) {
                LogUtil.getLogger().e(LogUtil.TAG, "use local db:$name")
            }
            return AndroidSqliteDriver(
                PandoraDatabase.Schema,
                requireContext,
                name,
            )
        }
    }

    object StoreProvider : Function0<UserAgentStore> {
        override fun invoke(): UserAgentStore {
            // Reading cache here creates the cache store first if needed.
            return UserAgentStore(requireContext, cache)
        }
    }

    object CountryCodeProvider : Function0<String> {
        override fun invoke(): String {
            // Any failure, including a missing telephony service, yields an empty code rather than
            // throwing.
            val countryCode = try {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                telephonyManager.networkCountryIso
            } catch (t: Throwable) {
                ""
            }
            if (LogUtil.getInstance().isDebugEnabled) {
                LogUtil.getLogger().e(LogUtil.TAG, "country code:$countryCode")
            }
            return countryCode
        }
    }

    object InstallTimeProvider : Function0<Long> {
        override fun invoke(): Long {
            // lastUpdateTime is epoch milliseconds and changes on every app update, not just the
            // first install.
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            return pi.lastUpdateTime
        }
    }
}
