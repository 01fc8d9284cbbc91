package com.meta.box.assist.data.model

import android.graphics.drawable.Drawable

/**
 * APK信息数据类
 */
data class ApkInfo(
    val packageName: String,        // 包名
    val appName: String,            // 应用名称
    val versionName: String,        // 版本名称
    val versionCode: Long,          // 版本代码
    val icon: Drawable? = null,     // 应用图标
    val fileSize: Long,             // 文件大小
    var localPath: String,          // 本地路径
    var isSelected: Boolean = false // 是否被选中
)
