/*
 * Holds a game's load percent, stamped with its creation time unless a time is given.
 */
package com.meta.box.assist.data.model

data class UpdateMyGameInfoLoadPercent (val gameId: Long, val loadPercent: Float, val updateTime: Long = System.currentTimeMillis())
