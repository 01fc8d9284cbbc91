/*
 * Wraps a response code, message and optional payload; only code 200 counts as success.
 */
package com.meta.pandora.data.entity

import kotlinx.serialization.Serializable

@Serializable
internal data class Result<T>(
    val code: Int,
    val message: String,
    val data: T? = null,
) {
    val isSuccess: Boolean
        get() = code == 200
}
