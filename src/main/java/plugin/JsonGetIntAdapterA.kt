/*
 * Reads an int by key after casting the holder to JSONObject; missing keys throw JSONException.
 */
package plugin

import org.json.JSONObject

internal class JsonGetIntAdapterA(private val json: Any) : (Any?) -> Any? {
  override fun invoke(key: Any?): Any? {
    return (json as JSONObject).getInt(key as String)
  }
}
