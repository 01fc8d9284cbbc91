package com.meta.box.assist.data.model

/** A request to the url that took too long; equal by url. */
class ApiErrorTimeout(url: String) : ApiErrorInfo(url) {
    override fun equals(other: Any?): Boolean =
        this === other || (other != null && ApiErrorTimeout::class.java == other.javaClass && url == (other as ApiErrorTimeout).url)

    override fun hashCode(): Int = url.hashCode()
}
