/*
 * Serializable pairing of a version code with named sets of hosts.
 */
package com.meta.pandora.data.entity

import kotlinx.serialization.Serializable

@Serializable
data class DomainConfig(
    val versionCode: Long,
    val hosts: Map<String, Set<String>>
)
