/*
 * Request-finish event whose time is rounded to the nearest hundred, with halves rounded up; its
 * identity is the URL plus the rounded time.
 */
package monitor

import kotlinx.serialization.json.JsonPrimitive

class RequestFinishEvent(
    time: Long,
    url: String,
    code: Int,
) : HttpEvent(HttpEvent.requestFinishEvent, url, code) {

    val roundedTime: Long

    init {
        val mask = time % 100
        // For example, 1249 has mask 49 and becomes 1200, while 1250 becomes 1300.
        roundedTime = if (mask < 50) time - mask else time + (100 - mask)
        params["time"] = JsonPrimitive(roundedTime)
    }

    override fun toString(): String = "${params["url"]}_$roundedTime"
}
