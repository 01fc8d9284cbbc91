package com.meta.box.assist.data.model

/**
 * 游戏通知返回结果
 */
data class NotificationGameResult(
    var jsonData: JsonDataBean? = null,
    var code: Int? = null,
    var message: String? = null,
    var requestCode: String? = null
)
