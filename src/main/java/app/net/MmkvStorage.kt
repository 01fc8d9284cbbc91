/*
 * Implements the key-value store on MMKV, opening one MMKV instance per dir. Every read and write
 * catches failures: reads fall back to the caller's default, or an empty string for strings.
 * Failed writes are dropped. Errors are logged only in debug mode.
 */
package app.net

import android.content.Context
import app.net.LogUtil.logThrowable
import com.tencent.mmkv.MMKV

class MmkvStorage(context: Context, dir: String) : KeyValueStore(dir) {


    private val kv: MMKV


    init {
        // initialize(context) runs only while the root dir is null, and always before mmkvWithID(dir) opens kv.
        if (MMKV.getRootDir() == null)
            MMKV.initialize(context)
        kv = MMKV.mmkvWithID(dir)
    }

    override fun getLong(key: String, vl: Long): Long {
        return kotlin.runCatching {
            kv.getLong(key, vl)
        }.onFailure {
            it.logThrowable()
        }.getOrDefault(vl)
    }


    /**
     * Returns an empty string both for a missing key and for a failed read.
     */
    override fun getString(key: String): String {
        return kotlin.runCatching {
            kv.decodeString(key) ?: ""
        }.onFailure {
            it.logThrowable()
        }.getOrDefault("")
    }

    /**
     * The value comes first here, but the key comes first in the MMKV call.
     */
    override fun putLong(vl: Long, key: String) {
        kotlin.runCatching {
            kv.putLong(key, vl)
        }.onFailure {
            it.logThrowable()
        }
    }

    override fun putString(key: String, value: String) {
        kotlin.runCatching {
            kv.encode(key, value)
        }.onFailure {
            it.logThrowable()
        }
    }


}
