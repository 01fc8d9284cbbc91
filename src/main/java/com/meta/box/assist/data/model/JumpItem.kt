/*
 * Developer-list row of the Jump type with a label, navigation ID and optional Fragment action.
 */
package com.meta.box.assist.data.model

import androidx.fragment.app.Fragment

data class JumpItem(
    val name: String,
    val navId: Int,
    val clickAction: ((Fragment) -> Unit)? = null
) : DeveloperItem(DevItemType.Jump)
