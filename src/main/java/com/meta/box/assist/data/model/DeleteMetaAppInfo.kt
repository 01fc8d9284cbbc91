package com.meta.box.assist.data.model

/**
 * 删除的元宇宙应用信息
 */
data class DeleteMetaAppInfo(
    val id: Long  // 应用ID
)
