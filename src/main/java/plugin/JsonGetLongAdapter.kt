/*
 * Reads a long by key from the wrapped JSONObject; missing keys throw JSONException.
 */
package plugin

import org.json.JSONObject

internal class JsonGetLongAdapter(private val json: JSONObject) : (Any?) -> Any? {
  override fun invoke(key: Any?): Any? {
    return json.getLong(key as String)
  }
}
