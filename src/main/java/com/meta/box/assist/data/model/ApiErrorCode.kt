/*
 * An API error keyed by URL and integer code. equals and hashCode both use exactly these two
 * values, so errors match only when both agree.
 */
package com.meta.box.assist.data.model

import java.util.Arrays

class ApiErrorCode(
    url: String,
    val code: Int
) : ApiErrorInfo(url) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Checks the exact class, so instances of any other subclass of ApiErrorInfo never compare
        // equal.
        if (other == null || ApiErrorCode::class.java != other.javaClass) return false
        other as ApiErrorCode
        return code == other.code &&
                url == other.url
    }

    override fun hashCode(): Int {
        return Arrays.hashCode(arrayOf<Any>(url, code))
    }

    override fun toString(): String {
        // ApiErrorInfo defines no toString, so this yields the default Object form of class name
        // and hash.
        return super.toString()
    }
}
