/*
 * Formats a map entry as "key:size", converting the number to a Long and passing it through
 * formatBytes.
 */
package app.net

internal class KeyValueFormatter : Function1<Map.Entry<String, Number>, String> {
    override fun invoke(parameter: Map.Entry<String, Number>): String {
        return parameter.key + ":" + parameter.value.toLong().formatBytes()
    }

    companion object {
        val instance = KeyValueFormatter()
    }
}
