/*
 * Pairs a game id with a Long duration value.
 */
package com.meta.box.assist.data.model

data class UpdateMyGameInfoDuration(
    val gameId: Long,
    val duration: Long
)
