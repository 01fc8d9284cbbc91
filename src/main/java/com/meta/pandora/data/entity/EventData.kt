/*
 * Serializable record of one tracked event: the event plus its id, wall-clock and elapsed
 * timestamps, session id, optional params and two mutable delivery flags, with the type derived
 * from the event kind instead of stored.
 */
package com.meta.pandora.data.entity

import kotlinx.serialization.Serializable

/**
 * 埋点事件数据结构
 */
@Serializable
class EventData(
    val event: Event,
    internal val uuid: String,
    internal val timestamp: Long,
    internal var sessionId: String,
    internal val elapsedRealtime: Long,
    internal val params: Params? = null,
    internal var isImmediately: Boolean = false,
    internal var withAllCache: Boolean = false
) {

    val type: Long
        get() = if (isCrash()) TYPE_CRASH else TYPE_EVENT

    /**
     * Exact, case-sensitive match, so kind "crash" gives TYPE_CRASH (1) while "Crash" or any other
     * kind gives TYPE_EVENT (0).
     */
    fun isCrash(): Boolean {
        return event.kind == "crash"
    }

    override fun toString(): String {
        return "Event(id=$uuid,kind=${event.kind},desc=${event.desc},params=$params)"
    }

    companion object {

        /**
         * 普通事件
         */
        const val TYPE_EVENT: Long = 0L

        /**
         * 异常事件
         */
        const val TYPE_CRASH: Long = 1L
    }

}
