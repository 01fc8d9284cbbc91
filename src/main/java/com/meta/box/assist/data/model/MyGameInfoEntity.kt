package com.meta.box.assist.data.model

/**
 * 游戏信息实体
 *
 */
data class MyGameInfoEntity(
    var gameId: Long = 0, // 游戏id
    var duration: Long = 0, // 游戏时长
    var fileSize: Long = 0, // 游戏安装包大小
    var name: String? = null, // 游戏名称
    var iconUrl: String? = null, // 游戏图标
    var packageName: String? = null, // 包名
    var lastPlayTime: Long = 0,
    var beginPlayTime: Long = 0,
    var updateTime: Long = 0,
    var loadPercent: Float = 0f, // 下载进度
    var cdnUrl: String? = "", // 下载地址
    var playGameCount: Long = 0, // 游戏开玩次数
    var gameFlag: Long = 0 // 游戏标签
)
