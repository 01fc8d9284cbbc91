/*
 * Wraps a Params instance and exposes only reading operations, each forwarding to it; the internal
 * constructor keeps creation of these wrappers inside this module.
 */
package com.meta.pandora.data.entity

class ImmutableParams internal constructor(
    private val params: Params
) {

    operator fun contains(key: String): Boolean {
        return params.contains(key)
    }

    operator fun get(key: String): Any? {
        return params.get(key)
    }

    /**
     * Map是否为空
     */
    fun isEmpty(): Boolean {
        return params.isEmpty()
    }

    fun toJson(): String {
        return params.toJson()
    }

    override fun toString(): String {
        return params.toString()
    }

    /**
     * 拆包Map
     */
    fun unboxing(): Map<String, Any> {
        return params.unboxing()
    }
}
