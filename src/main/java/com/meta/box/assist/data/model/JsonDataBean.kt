package com.meta.box.assist.data.model

/**
 * JSON数据解析类
 */
data class JsonDataBean(
    var result: Boolean = false,
    var cpOrderId:String? = null
)
