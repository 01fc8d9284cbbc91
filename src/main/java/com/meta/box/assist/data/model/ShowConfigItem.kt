/*
 * A read-only name and value row for the developer list, always typed Show.
 */
package com.meta.box.assist.data.model

data class ShowConfigItem(
    val name: String,
    val value: String,
) : DeveloperItem(DevItemType.Show) {
    companion object {
        /**
         * Booleans become a fixed on or off label, so the value always stays text.
         */
        fun bool(name: String, value: Boolean): ShowConfigItem {
            return ShowConfigItem(name, if (value) "已开启" else "已关闭")
        }

        fun string(name: String, value: String): ShowConfigItem {
            return ShowConfigItem(name, value)
        }
    }
}
