package com.meta.box.assist.library.model

import androidx.annotation.Keep

/** The host's installation row (HostDataProvider "installation"), kept in the id store. */
@Keep
data class InstallationData(
    val installationId: String,
    val channelId: String,
    val apkChannelId: String,
    val metaTracking: String,
    val metaVerseVersion: String,
    val superGameId: Long,
    val metaVerseEngineVersion: String
)
