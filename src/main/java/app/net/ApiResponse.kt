package app.net

import kotlinx.serialization.DeserializationStrategy

/** One answer of the analytics server: HTTP code, protocol, ETag and a JSON body. */
abstract class ApiResponse(val code: Int, val protocol: String?) {

    enum class Status { OK, NotModified, Failure }

    open val size: Long get() = 0L

    abstract fun getETag(): String?

    abstract fun <T> readBody(deserializer: DeserializationStrategy<T>): T

    fun etag(): String? = getETag()

    fun <T> body(deserializer: DeserializationStrategy<T>): T = readBody(deserializer)

    fun status(): Status = when (code) {
        200 -> Status.OK
        304 -> Status.NotModified
        else -> Status.Failure
    }
}
