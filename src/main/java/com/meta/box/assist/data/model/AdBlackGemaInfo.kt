/*
 * Pairs a required package name with an optional gid.
 */
package com.meta.box.assist.data.model

data class AdBlackGemaInfo(val gid: String?, val pkgName: String)
