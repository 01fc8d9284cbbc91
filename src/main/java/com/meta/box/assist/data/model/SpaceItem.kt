/*
 * A blank spacer row with a height in dp and a colour resource, always typed Space.
 */
package com.meta.box.assist.data.model

import androidx.annotation.ColorRes
import com.meta.box.assist.R

/**
 * 空白条
 */
data class SpaceItem(
    val heightDp: Float = 5f,
    @ColorRes
    val colorRes: Int = R.color.color_D4D4D4
) : DeveloperItem(DevItemType.Space) {
    companion object {
        /**
         * A 0.5 dp line in the default colour.
         */
        val DIVIDER = SpaceItem(0.5f)
        val GraySpace = SpaceItem(15f, R.color.color_ebedf4)
    }
}
