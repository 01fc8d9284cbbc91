/*
 * Reads developer-mode settings from one MMKV instance. The kvField delegates back the flags, and
 * getDevEnvType maps a stored string to a DevEnvType.
 */
package app.kvstore

import com.meta.box.assist.data.model.DevEnvType
import com.meta.box.assist.util.property.KvHolder
import com.tencent.mmkv.MMKV

class DeveloperKV(private val kv: MMKV) : KvHolder {
    override fun getMmkv(): MMKV = kv

    /**
     * This is the only writable flag here; the other delegates are read-only.
     */
    var isFirstOpen by kvField(default = true)
    val isDevOpenStatus by kvField(default = false, key = "DEV_OPEN_STATUS")
    /**
     * Reads 0 when the key has never been written.
     */
    val devOpenStatusDeadLine by kvField(default = 0L, key = "DEV_OPEN_STATUS_TIME")
    val isNeedPassWordOpenDeveloper by kvField(default = true)

    fun getDevEnvType(): DevEnvType {
        // A missing key or an unknown string falls back to Online. Matching is case-sensitive, so
        // "dev" also yields Online.
        return when (kv.getString("KEY_CUR_DEV_ENV_TYPE", null)) {
            "Online" -> DevEnvType.Online
            "Pre" -> DevEnvType.Pre
            "Dev" -> DevEnvType.Dev
            "Test" -> DevEnvType.Test
            else -> DevEnvType.Online
        }
    }
}
