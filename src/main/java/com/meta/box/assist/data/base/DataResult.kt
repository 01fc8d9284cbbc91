/*
 * Holds an async result's status, data and message; code defaults to 200, and isCache flags cached
 * data.
 */
package com.meta.box.assist.data.base

/**
 * 异步数据结果
 */
data class DataResult<out T>(
    val status: Status, val data: T?, val message: String?, var code: Int? = 200, var isCache: Boolean = false
) {

    enum class Status {
        SUCCESS, ERROR, LOADING
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun isSuccess(): Boolean = status == Status.SUCCESS

    companion object
}
