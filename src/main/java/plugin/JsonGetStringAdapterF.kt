/*
 * Reads a string by key from the wrapped JSONObject; the key must be a String.
 */
package plugin

import org.json.JSONObject

internal class JsonGetStringAdapterF(private val json: JSONObject) : (Any?) -> Any? {
  override fun invoke(key: Any?): Any? {
    return json.getString(key as String)
  }
}
