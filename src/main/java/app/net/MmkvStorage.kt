package app.net

import android.content.Context
import app.net.LogUtil.logThrowable
import com.tencent.mmkv.MMKV

class MmkvStorage(context: Context, dir: String) : KeyValueStore(dir) {


    private val kv: MMKV


    init {
        // h(context) runs only while MMKV.e is null, and always before l(dir) opens kv.
        if (MMKV.e == null)
            MMKV.h(context)
        kv = MMKV.l(dir)
    }

    /**
     * Every read and write catches failures and logs them; reads then return vl or "".
     */
    override fun getLong(key: String, vl: Long): Long {
        return kotlin.runCatching {
            kv.getLong(key, vl)
        }.onFailure {
            it.logThrowable()
        }.getOrDefault(vl)
    }


    /**
     * A missing key and a failed read both give "".
     */
    override fun getString(key: String): String {
        return kotlin.runCatching {
            kv.d(key) ?: ""
        }.onFailure {
            it.logThrowable()
        }.getOrDefault("")
    }

    override fun putLong(vl: Long, key: String) {
        kotlin.runCatching {
            kv.putLong(key, vl)
        }.onFailure {
            it.logThrowable()
        }
    }

    override fun putString(key: String, value: String) {
        kotlin.runCatching {
            kv.f(key, value)
        }.onFailure {
            it.logThrowable()
        }
    }


}
