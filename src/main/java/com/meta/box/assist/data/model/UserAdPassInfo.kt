/*
 * Pairs an ad pass type with its count.
 */
package com.meta.box.assist.data.model

data class UserAdPassInfo(val type: Int, val count: Int)
