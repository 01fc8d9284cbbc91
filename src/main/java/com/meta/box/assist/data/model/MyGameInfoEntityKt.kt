/*
 * Converts between the two game models, dropping fields the other side lacks or setting them to
 * defaults.
 */
@file:JvmName("MyGameInfoEntityKt")

package com.meta.box.assist.data.model

/**
 * A null packageName becomes "". gameFlag is not copied, so isSyleZa() is false on the result.
 */
fun MyGameInfoEntity.toMetaAppInfo(): MetaAppInfoEntity {
    return MetaAppInfoEntity(
        id = gameId,
        packageName = packageName ?: "",
        displayName = name,
        iconUrl = iconUrl,
        fileSize = fileSize,
        cdnUrl = cdnUrl
    )
}

/**
 * Play statistics, progress and gameFlag are set to zero rather than copied. diskApkPath, na,
 * centralDirectorySHA1 and ageClass are dropped.
 */
fun MetaAppInfoEntity.toMyGameInfo(): MyGameInfoEntity {
    return MyGameInfoEntity(
        gameId = id,
        duration = 0L,
        fileSize = fileSize,
        name = displayName,
        iconUrl = iconUrl,
        packageName = packageName,
        lastPlayTime = 0L,
        beginPlayTime = 0L,
        updateTime = 0L,
        loadPercent = 0f,
        cdnUrl = cdnUrl,
        playGameCount = 0L,
        gameFlag = 0L
    )
}
