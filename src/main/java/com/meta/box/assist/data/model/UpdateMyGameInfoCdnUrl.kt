/*
 * Pairs a game id with a CDN URL string.
 */
package com.meta.box.assist.data.model

data class UpdateMyGameInfoCdnUrl(
    val gameId: Long,
    val cdnUrl: String
)
