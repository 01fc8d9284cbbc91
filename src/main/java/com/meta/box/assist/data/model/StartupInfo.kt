/*
 * Startup record: an id, a package name and optional params.
 */
package com.meta.box.assist.data.model

data class StartupInfo(
    val id: Long,
    val packageName: String,
    val params: String?
)
