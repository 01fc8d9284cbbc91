package com.meta.pandora.data.entity

import kotlinx.serialization.Serializable

/**
 * 埋点事件内容
 */
@Serializable
data class Event(

    /**
     * 事件类型
     */
    val kind: String,

    /**
     * 事件描述
     */
    val desc: String = ""
)
