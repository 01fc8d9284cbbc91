/*
 * Collects event parameters as a map of JSON elements holding only primitives or arrays of them.
 * Each put goes through realPut, which in debug logging mode throws on duplicate, reserved or
 * pd_-prefixed keys, then drops empty values and converts the rest via getPrimitive. The map can
 * be merged, rendered as JSON or unboxed to plain Kotlin values.
 */
package com.meta.pandora.data.entity

import constant.ReservedKeys
import app.net.LogUtil
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
open class Params(
    @kotlinx.serialization.Transient internal val kind: String = "",
    internal val data: MutableMap<String, JsonElement> = mutableMapOf(),
) {

    /**
     * 立即上报
     */
    var isImmediately: Boolean = false

    /**
     * 包含所有缓存参数
     */
    var isWithAllCache: Boolean = false

    /**
     * Empty strings, collections and arrays fail here so realPut skips them; other types are
     * checked later by getPrimitive.
     */
    private fun checkValidValue(s: Any): Boolean {
        if (s is String) return s.isNotEmpty()
        if (s is Collection<*>) return s.isNotEmpty()
        if (s is Array<*>) return s.isNotEmpty()
        return true
    }

    /**
     * Quoted strings stay strings, unquoted true/false become Boolean, text with a dot becomes
     * Double, else Long: 3.5 gives Double 3.5, 42 gives 42L.
     */
    private fun JsonPrimitive.getBaseValue(): Any {
        return when {
            isString -> content
            content.lowercase() in listOf("true", "false") -> content.toBoolean()
            content.contains(".") -> content.toDouble()
            else -> content.toLong()
        }
    }

    /**
     * Null or unsupported types raise IllegalArgumentException, which is rethrown in debug mode
     * and otherwise turned into JsonNull for callers to filter out.
     */
    private fun getPrimitive(key: String, value: Any?): JsonPrimitive {
        try {
            return when (value) {
                is Number -> JsonPrimitive(value)
                is String -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                is JsonPrimitive -> value
                else -> throw IllegalArgumentException("$kind.$key,value:($value) type error,only support primitive(number/string/boolean) and collection<primitive> and array<primitive>")
            }
        } catch (e: Exception) {
            if (LogUtil.isDebugEnabled) {
                if (LogUtil.isDebugEnabled) {
                    LogUtil.logger.error(LogUtil.TAG, "immediate crash!!! ${e.message ?: ""}")
                }
                throw e
            }
            return JsonNull
        }
    }

    fun contains(key: String) = data.containsKey(key)

    fun get(key: String): Any? = data[key]

    internal fun remove(key: String): JsonElement? = data.remove(key)

    fun isEmpty(): Boolean = data.isEmpty()

    /**
     * Passes userParam=true so the pd_ prefix check applies; internal callers skip it by default.
     */
    fun put(key: String, value: Any) = realPut(key, value, true)

    /**
     * Key checks run only when debug logging is on; without it a repeated key silently overwrites
     * the earlier value.
     */
    internal fun realPut(key: String, value: Any, userParam: Boolean = false) {
        if (LogUtil.isDebugEnabled) {
            if (data.containsKey(key)) {
                "$kind.$key repeated assignment!!!".let {
                    if (LogUtil.isDebugEnabled) {
                        LogUtil.logger.error(LogUtil.TAG, "immediate crash!!! $it")
                    }
                    throw IllegalArgumentException(it)
                }
            }
            // Lowercasing makes the reserved-key and pd_ checks case-insensitive.
            val lowerKey = key.lowercase()
            if (ReservedKeys.keys.contains(lowerKey)) {
                "$kind.$key is a reserved key，please rename it".let {
                    if (LogUtil.isDebugEnabled) {
                        LogUtil.logger.error(LogUtil.TAG, "immediate crash!!! $it")
                    }
                    throw IllegalArgumentException(it)
                }
            }
            if (userParam && lowerKey.startsWith("pd_")) {
                "the prefix 'pd_' of $kind.$key is a reserved prefix，please rename it".let {
                    if (LogUtil.isDebugEnabled) {
                        LogUtil.logger.error(LogUtil.TAG, "immediate crash!!! $it")
                    }
                    throw IllegalArgumentException(it)
                }
            }
        }

        // So put("name", "") stores nothing and keeps any earlier value.
        if (!checkValidValue(value)) {
            if (LogUtil.isDebugEnabled) {
                LogUtil.logger.debug(LogUtil.TAG, "$kind.$key value is empty,will be ignored")
            }
            return
        }

        val targetValue = when (value) {
            is Array<*> -> {
                // Elements are converted one by one and failures dropped, e.g. listOf("a", 1,
                // null) outside debug mode yields ["a", 1].
                value.map { getPrimitive(key, it) }.let {
                    JsonArray(it.filter {
                        it != JsonNull
                    })
                }
            }

            is Collection<*> -> {
                value.map { getPrimitive(key, it) }.let {
                    JsonArray(it.filter {
                        it != JsonNull
                    })
                }
            }

            else -> getPrimitive(key, value)
        }

        if (targetValue == JsonNull) {
            if (LogUtil.isDebugEnabled) {
                LogUtil.logger.debug(LogUtil.TAG, "$kind.$key value is null,will be ignored")
            }
            return
        }

        // An array whose elements were all dropped, such as listOf(null) outside debug mode, is
        // not stored.
        if (targetValue is JsonArray) {
            if (targetValue.isEmpty()) {
                if (LogUtil.isDebugEnabled) {
                    LogUtil.logger.debug(LogUtil.TAG, "$kind.$key value has null elements,will be ignored")
                }
                return
            }
        }

        data[key] = targetValue
    }

    /**
     * Mutates and returns this receiver rather than building a new Params.
     */
    operator fun plus(other: Params): Params {
        this.put(other)
        return this
    }

    /**
     * Copies the map directly, bypassing realPut checks and filtering; keys from other overwrite
     * existing ones.
     */
    fun put(other: Params) {
        data.putAll(other.data)
    }

    fun put(params: Map<String, Any>) {
        params.forEach {
            put(it.key, it.value)
        }
    }

    /**
     * Each element goes through the public put, so a nested JsonArray is handled as a collection.
     */
    fun put(json: JsonObject) {
        json.forEach {
            put(it.key, it.value)
        }
    }

    fun toJson(): String {
        return toJsonObj().toString()
    }

    internal fun toJsonObj(): JsonObject {
        return JsonObject(data)
    }

    override fun toString(): String {
        return data.toString()
    }

    /**
     * Converts stored elements back with getBaseValue, keeping insertion order via LinkedHashMap;
     * array elements are cast to JsonPrimitive and any other element kind is left out.
     */
    fun unboxing(): Map<String, Any> {
        return if (data.isEmpty()) emptyMap()
        else data.mapNotNull { (key, value) ->
            when (value) {
                is JsonPrimitive -> key to value.getBaseValue()
                is JsonArray -> key to value.map { (it as JsonPrimitive).getBaseValue() }
                else -> null
            }
        }.toMap(LinkedHashMap<String, Any>())
    }
}
