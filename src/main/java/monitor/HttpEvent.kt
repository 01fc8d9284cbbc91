/*
 * Base for HTTP monitoring events: each pairs an Event descriptor with a URL and fills an ordered
 * params map. The url, code and count entries are stored as JSON primitives, and count starts at
 * 1. Equality and hashing both compare toString text, so subclasses that override toString decide
 * which events count as equal.
 */
package monitor

import kotlinx.serialization.json.JsonPrimitive
import com.meta.pandora.data.entity.Event
import java.util.LinkedHashMap

open class HttpEvent(
    val event: Event,
    val url: String,
    code: Int,
) {

    val params = LinkedHashMap<String, Any?>()

    init {
        params["url"] = JsonPrimitive(url)
        params["code"] = JsonPrimitive(code)
        params["count"] = JsonPrimitive(1)
    }

    /**
     * An event equals any object whose toString text matches, even an object of another type.
     */
    override fun equals(other: Any?): Boolean {
        return this.toString() == other.toString()
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    /**
     * Shared Event descriptors; the upper-case getters return the same instances as the named
     * fields.
     */
    companion object {
        val responseTimeEvent = Event("pandora_http_response_time", "")
        val requestFinishEvent = Event("pandora_http_request_finish", "")
        val requestErrorEvent = Event("pandora_http_request_error", "")
        val bizCodeEvent: Event
        val RESPONSE_TIME get() = responseTimeEvent
        val ERROR_CODE get() = bizCodeEvent
        val REQUEST_FAILED get() = requestErrorEvent

        init {
            bizCodeEvent = Event("pandora_http_biz_code", "")
        }
    }
}
