/*
 * Serializable A/B strategy config; when the field is absent, the interval defaults to 10 × 60 ×
 * 1000 = 600000 ms, or ten minutes.
 */
package com.meta.pandora.data.entity

import kotlinx.serialization.Serializable

@Serializable
data class ABStrategy(
    /**
     * 获取AB策略间隔，毫秒
     */
    val get_config_interval: Long = 10 * 60 * 1000L
)
