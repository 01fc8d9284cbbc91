/*
 * Pairs a Long id with a CDN URL string.
 */
package com.meta.box.assist.data.model

data class UpdateMetaAppInfoCdnUrl(
    val id: Long,
    val cdnUrl: String
)
