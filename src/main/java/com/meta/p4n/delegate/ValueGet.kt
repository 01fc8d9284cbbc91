/*
 * Reads a value by key through AppInfo.valueGet and casts it unchecked to the caller's type, so a
 * mismatch surfaces as ClassCastException where the value is used; keys is ignored, and DEBUG logs
 * each read.
 */
package com.meta.p4n.delegate

import app.net.Logger
import plugin.AppInfo

open class ValueGet {

    companion object {

        @Volatile
        @JvmField
        var DEBUG = false

        /**
         * 通过宿主提供的取值函数获取[key]对应的值
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        operator fun <T> invoke(key: String, vararg keys: Any?): T {
            val result = AppInfo.valueGet(key) as T
            if (DEBUG) {
                Logger.debug("get result %s for %s", result, key)
            }
            return result
        }
    }
}
