/*
 * Base of developer list rows; an item's adapter view type is its DevItemType's ordinal.
 */
package com.meta.box.assist.data.model

import com.chad.library.adapter.base.entity.MultiItemEntity

sealed class DeveloperItem(open val devItemType: DevItemType) : MultiItemEntity {
    override val itemType: Int get() {
        return devItemType.ordinal
    }
}
