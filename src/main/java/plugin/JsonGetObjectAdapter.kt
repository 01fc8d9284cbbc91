/*
 * Reads a nested object by key after casting the holder to JSONObject; missing keys throw.
 */
package plugin

import org.json.JSONObject

internal class JsonGetObjectAdapter(private val json: Any) : (Any?) -> Any? {
  override fun invoke(key: Any?): Any? {
    return (json as JSONObject).getJSONObject(key as String)
  }
}
