/*
 * Serializable send settings; any field missing from decoded JSON takes the default shown.
 */
package com.meta.pandora.data.entity

import kotlinx.serialization.Serializable

@Serializable
data class SendStrategy(
    var batch_size: Long = 30L,
    var interval_ms: Long = 30 * 1000, // 30 s
    val keep_alive_duration: Long = 60L,
)
