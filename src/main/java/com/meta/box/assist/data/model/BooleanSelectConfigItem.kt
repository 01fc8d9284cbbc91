/*
 * Developer-list toggle row carrying a label, its current value and a change callback.
 */
package com.meta.box.assist.data.model

data class BooleanSelectConfigItem(
    val name: String,
    val isTrue: Boolean,
    val type: Int = NORMAL,
    val enable: Boolean = true,
    val onChanged: (Boolean) -> Unit
) : DeveloperItem(DevItemType.BooleanSelect) {
    /**
     * Values for type; NORMAL is the default.
     */
    companion object {
        const val NORMAL = 0
        const val SHOW_EVENT_DIALOG = 2
    }
}
