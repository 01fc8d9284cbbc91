/*
 * Models a network response: Gson reads code and message under either JSON name, and only code 200
 * counts as success.
 */
package com.meta.box.assist.data.base

import com.google.gson.annotations.SerializedName

/**
 * 异步请求（网络加载）应返回这个数据类型
 */
data class ApiResult<T>(
    @SerializedName(value = "code", alternate = ["return_code"])
    val code: Int = 0,
    @SerializedName(value = "message", alternate = ["return_msg"]) val message: String = "",
    val data: T? = null,
) {
    @Suppress("NOTHING_TO_INLINE")
    inline fun getRequireData(): T {
        // Throws NullPointerException whenever data is null, even if the code is 200.
        return data!!
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun isSuccessful(): Boolean {
        return code == 200
    }
}
