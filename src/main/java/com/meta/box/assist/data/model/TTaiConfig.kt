/*
 * A config entry with an integer id, a data type and a string value.
 */
package com.meta.box.assist.data.model

data class TTaiConfig(
    val id: Int,
    val dataType: Int,
    val value: String
)
