package com.meta.box.assist.data.model

import q2.a_2

/**
 * Each subclass passes its own DevItemType, which decides its list item type.
 */
sealed class DeveloperItem(open val devItemType: DevItemType) : a_2 {
    override fun getItemType(): Int {
        // Ordinal-based, so reordering DevItemType entries changes every item type number.
        return devItemType.ordinal
    }
}
