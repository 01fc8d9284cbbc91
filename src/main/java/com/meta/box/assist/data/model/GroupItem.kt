/*
 * Developer-list row of the Group type, holding only its name.
 */
package com.meta.box.assist.data.model

data class GroupItem(val name: String) : DeveloperItem(DevItemType.Group)
