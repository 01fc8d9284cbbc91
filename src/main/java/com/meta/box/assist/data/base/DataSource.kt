/*
 * Runs a suspend call that returns an ApiResult and converts it into a DataResult, logging
 * failures under the http tag.
 */
package com.meta.box.assist.data.base

import app.net.Logger

object DataSource {

    /**
     * 从给定的 [block] 中获取 [DataResult]。
     *
     * 发生异常时返回 ERROR 状态的 [DataResult]
     */
    suspend fun <T> getDataResult(
        block: suspend () -> ApiResult<T>,
    ): DataResult<T> {
        try {
            val result = block()
            val message = result.message
            return if (result.isSuccessful()) {
                // Code stays at its default of 200 here.
                DataResult(DataResult.Status.SUCCESS, result.data, message)
            } else {
                Logger.tag("--http--")
                Logger.error(message)
                DataResult(DataResult.Status.ERROR, result.data, message, result.code)
            }
        } catch (e: Exception) {
            Logger.tag("--http--")
            Logger.exception(e)
            // Any Exception gives ERROR with null data and null code, with the exception's text as
            // the message.
            return DataResult(DataResult.Status.ERROR, null, e.toString(), null)
        }
    }

}
