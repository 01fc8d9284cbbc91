package com.meta.box.assist.data.model

/**
 * 配置项，需要选择某一个值
 */
data class SingleSelectConfigItem(
    val name: String,
    val curSelectTxt: String,
    val selectItems: List<String>,
    val onChanged: (String) -> Unit,
) : DeveloperItem(DevItemType.SingleSelect)
