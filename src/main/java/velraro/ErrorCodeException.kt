/*
 * Exception carrying a numeric code and a type string, whose message is always the given error
 * text.
 */
package velraro

class ErrorCodeException(
    @JvmField val errorCode: Long,
    @JvmField val errorType : String,
    @JvmField val errorMsg : String,
    cause: Throwable?
        ) : Exception(errorMsg, cause) {
    override val message: String
        get() = errorMsg
}
