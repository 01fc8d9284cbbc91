/*
 * An action entry among developer items, identified by an integer type such as INSTALL_APK.
 */
package com.meta.box.assist.data.model

data class ActionItem(val name: String, val type: Int) :
    DeveloperItem(DevItemType.Action) {
    companion object {
        const val INSTALL_APK = 1
    }
}
