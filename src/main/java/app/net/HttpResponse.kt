/*
 * Wraps a completed HTTP response's code, protocol, ETag and body text, and decodes the body as
 * JSON when asked.
 */
package app.net

import kotlinx.serialization.DeserializationStrategy

class HttpResponse(
    code: Int,
    protocol: String?,
    private val eTag: String?,
    private val body: String?
) :
    ApiResponse(code, protocol) {
    override val size: Long get() = body?.length?.toLong() ?: 0L

    override fun getETag(): String? {
        return eTag
    }

    override fun <T> readBody(deserializer: DeserializationStrategy<T>): T {
        // Throws if the response had no body.
        return JsonUtils.json.decodeFromString(deserializer, body!!)
    }
}
