/*
 * Decoded configuration whose every field defaults to null, so a JSON object that is missing any
 * key still deserializes.
 */
package com.meta.pandora.data.entity

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.Serializable

@Serializable
data class Config(
    val monitor: MonitorStrategy? = null,
    val send_strategy: SendStrategy? = null,
    val ab_strategy: ABStrategy? = null,
    val black_kind_list: Set<String>? = null,
    val specific_kind_list: Set<String>? = null,
    val abtest_switch_parameter: Map<String, ABTest>? = null,
    val feature_flags: Map<String, ABTest>? = null,
    val kind_common_params: Map<String, JsonElement>? = null,
)
