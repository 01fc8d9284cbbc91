/*
 * Keeps build, device, installation and account snapshots, an ad-free flag and four version
 * counters in one MMKV instance, each as a delegated Kotlin property. The private factory kv picks
 * a typed accessor from the declared type and wraps it in a KvDelegate with an optional explicit
 * key. Property initialisers run top to bottom, so later keys can read earlier values.
 */
package app.kvstore

import com.meta.box.assist.BuildConfig
import com.meta.box.assist.library.model.AccountData
import com.meta.box.assist.library.model.BuildConfigData
import com.meta.box.assist.library.model.DeviceData
import com.meta.box.assist.library.model.InstallationData
import com.meta.box.assist.util.property.BooleanProperty
import com.meta.box.assist.util.property.ByteArrayProperty
import com.meta.box.assist.util.property.FloatProperty
import com.meta.box.assist.util.property.IntProperty
import com.meta.box.assist.util.property.KvDelegate
import com.meta.box.assist.util.property.KvHolder
import com.meta.box.assist.util.property.KvProperty
import com.meta.box.assist.util.property.LongProperty
import com.meta.box.assist.util.property.ObjectProperty
import com.meta.box.assist.util.property.SetProperty
import com.meta.box.assist.util.property.StringProperty
import com.tencent.mmkv.MMKV

class MmkvPropertyStore(
    private val mmkv: MMKV
) : KvHolder {
    /**
     * An empty body, so calling clear on this store erases no stored values.
     */
    override fun clear() {}

    /**
     * Adds nothing of its own and returns what the KvHolder default builds.
     */
    override fun prefixKey(name: String): String =
        super.prefixKey(name)

    /**
     * The accessors built by kv all read and write this constructor-supplied instance.
     */
    override fun getMmkv(): MMKV = mmkv

    // Picks the MMKV-backed accessor matching the stored type; other types go through ObjectProperty.
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T> kv(default: T, key: String? = null): KvDelegate<T> {
        val mmkv = getMmkv()
        // Compares boxed classes, because a reified primitive such as Long arrives here as
        // java.lang.Long; for example kv(0L) matches the Long branch and gets LongProperty with
        // default 0L.
        val property: KvProperty<*> = when (T::class.java) {
            Int::class.javaObjectType -> IntProperty(mmkv, (default as? Int) ?: 0)
            Long::class.javaObjectType -> LongProperty(mmkv, (default as? Long) ?: 0L)
            Boolean::class.javaObjectType -> BooleanProperty(mmkv, (default as? Boolean) ?: false)
            Float::class.javaObjectType -> FloatProperty(mmkv, (default as? Float) ?: 0.0f)
            String::class.java -> StringProperty(mmkv, default as? String)
            // Matches only when the declared type is exactly Set, and the cast to Set<String> is
            // unchecked.
            Set::class.java -> SetProperty(mmkv, default as? Set<String>)
            ByteArray::class.java -> ByteArrayProperty(mmkv, default as? ByteArray)
            else -> ObjectProperty(T::class.java, mmkv, default)
        }
        // Each branch builds an accessor for T, so this unchecked cast matches the property's
        // type; a null key is passed on as is.
        return KvDelegate(key, property as KvProperty<T>)
    }

    /**
     * The default mixes compile-time BuildConfig fields with a literal environment name and a
     * false flag.
     */
    var buildConfigData by kv(
        BuildConfigData(
            "Online",
            BuildConfig.BASE_URL,
            BuildConfig.LOG_DEBUG,
            BuildConfig.IS_DOWNLOAD_FULL_LIB,
            false,
            BuildConfig.CRASH_SHOW,
            BuildConfig.META_VERSION_NAME,
            BuildConfig.META_VERSION_CODE,
            BuildConfig.REAL_APK_VERSION_NAME,
            BuildConfig.REAL_APK_VERSION_CODE
        )
    )

    var deviceData by kv(
        DeviceData(
            "",
            "",
            "",
            "",
            ""
        )
    )

    var installationData by kv(
        InstallationData(
            "",
            "",
            "",
            "",
            "",
            0L,
            ""
        )
    )

    /**
     * Arguments are positional, so their order must follow AccountData's constructor.
     */
    var accountData by kv(
        AccountData(
            "",
            "",
            "",
            "",
            "",
            false,
            0,
            true,
            false,
            0,
            0L,
            "",
            0,
            "",
            false,
            false,
            0,
            false
        )
    )

    /**
     * The key is built once, when this property is initialised, from the uuid stored at that
     * moment. A later account change does not re-key this flag. accountData must stay declared
     * above this line, because initialisers run in declaration order.
     */
    var isUnlimitedAdFree by kv(false, "${accountData.uuid}_isUnlimitedAdFree")

    /**
     * These counters all default to 0L and take the LongProperty branch without an explicit key.
     */
    var lastUpdateBuildConfigDataVersion by kv(0L)

    var lastUpdateDeviceDataVersion by kv(0L)

    var lastUpdateInstallationDataVersion by kv(0L)

    var lastUpdateAccountDataVersion by kv(0L)
}
