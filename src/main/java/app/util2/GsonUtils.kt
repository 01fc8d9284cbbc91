/*
 * Holds one shared Gson instance built with default settings.
 */
package app.util2

import com.google.gson.Gson

object GsonUtils {
    val gson: Gson = Gson()
}
