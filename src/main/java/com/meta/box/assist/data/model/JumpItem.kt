package com.meta.box.assist.data.model

import androidx.fragment.app.p_2

/**
 * Equality includes clickAction; differing lambda instances make otherwise identical items
 * unequal.
 */
data class JumpItem(
    val name: String,
    val navId: Int,
    val clickAction: ((p_2) -> Unit)? = null
) : DeveloperItem(DevItemType.Jump)
