/*
 * Serializable record of one A/B test assignment. has_join is meant to hold STATUES_NOT_JOIN or
 * STATUES_HAS_JOIN, but any Int deserializes. The backticks let the property take the keyword name
 * "val", which is also its serialized key.
 */
package com.meta.pandora.data.entity

import kotlinx.serialization.Serializable

@Serializable
data class ABTest(
    /**
     * 测试Id
     */
    var vid: String,
    /**
     * 测试值
     */
    var `val`: String,
    /**
     * 是否是新用户当天，如果是当天注册的则为true
     */
    var is_new_member_day: Boolean,
    /**
     * 是否已经参与，参与了实验就是1，未参与就是0
     */
    var has_join: Int,
){

    companion object {
        /**
         * 未参与
         */
        const val STATUES_NOT_JOIN = 0
        /**
         * 参与了实验
         */
        const val STATUES_HAS_JOIN = 1
    }
}
