/*
 * A REQUEST_FAILED event with code 0 that also stores the reason; its string form is url_reason.
 */
package monitor

import kotlinx.serialization.json.JsonPrimitive

/**
 * 请求失败，记录url以及失败原因
 */
class UrlReasonEvent(url: String, reason: String) :
    HttpEvent(HttpEvent.REQUEST_FAILED, url, 0) {
    init {
        params["reason"] = JsonPrimitive(reason)
    }

    override fun toString(): String {
        return "${params["url"]}_${params["reason"]}"
    }
}
