/*
 * Data holder carrying a single Long game ID, compared by value.
 */
package com.meta.box.assist.data.model

data class DeleteMyGameInfo(
    val gameId: Long  // 游戏ID
)
