package com.meta.box.assist.data.model

import java.io.Serializable

/**
 * 游戏崩溃相关信息类
 */
data class GameCrashInfo(
    var pkgName:String,//包名
    var isOnPause:Boolean = false,//是否onPause状态
    var gameId: String?,//游戏ID
    var isTsGame: Boolean?//是否是ts游戏
) : Serializable
