/*
 * Serializable A/B test result that pairs a test name with a raw JSON primitive value and an
 * integer code saying how that value should be read.
 */
package com.meta.pandora.data.entity

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.Serializable

/**
 * valueType: 0-String; 1-Int; 2-Float; 3-Double; 4-Boolean; 5-Long
 */
@Serializable
data class AbTestResult(
    val name: String,
    val value: JsonPrimitive,
    val valueType: Int
) {
    /**
     * Codes 0 through 5 for valueType; the class itself never checks that valueType holds one of
     * them.
     */
    companion object {
        const val VALUE_TYPE_STRING = 0
        const val VALUE_TYPE_INT = 1
        const val VALUE_TYPE_FLOAT = 2
        const val VALUE_TYPE_DOUBLE = 3
        const val VALUE_TYPE_BOOLEAN = 4
        const val VALUE_TYPE_LONG = 5
    }
}
