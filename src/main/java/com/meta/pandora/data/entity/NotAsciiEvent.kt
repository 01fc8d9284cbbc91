/*
 * Serializable record pairing an event name with its parameter strings.
 */
package com.meta.pandora.data.entity

import kotlinx.serialization.Serializable

/**
 * Params form a Set, so duplicate strings are stored once.
 */
@Serializable
data class NotAsciiEvent(
    val name: String,
    val params: Set<String>
)
