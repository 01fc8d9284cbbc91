/*
 * Parses json into clazz using the Gson instance held by GsonUtils.
 */
package util

import app.util2.GsonUtils

object JsonUtil {
    fun <T> fromJson(clazz: Class<T>, json: String): T = GsonUtils.gson.fromJson(json, clazz)
}
