/*
 * Reads an int by key from the wrapped JSONObject; a non-String key throws ClassCastException.
 */
package plugin

import org.json.JSONObject

internal class JsonGetIntAdapterB(private val json: JSONObject) : (Any?) -> Any? {
  override fun invoke(key: Any?): Any? {
    return json.getInt(key as String)
  }
}
