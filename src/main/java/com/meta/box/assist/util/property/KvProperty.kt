/*
 * Typed wrappers that each read and write one MMKV value, returning a default when the key holds
 * nothing. Each subclass maps get and put to the matching MMKV decode and encode call. KvDelegate
 * passes in a key chosen per holder, while direct delegation uses the Kotlin property name.
 * ObjectProperty stores any other type as JSON through Gson.
 */
package com.meta.box.assist.util.property

import app.util2.GsonUtils
import com.tencent.mmkv.MMKV
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * One typed value in [mmkv]; used as a delegate it is stored under the property's name.
 */
abstract class KvProperty<T>(protected val mmkv: MMKV, protected val default: T) : ReadWriteProperty<Any?, T> {
    abstract fun get(key: String): T
    abstract fun put(key: String, value: T)

    /**
     * As a plain delegate the key is property.name, so renaming the property makes it read the
     * default until written again.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = get(property.name)
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = put(property.name, value)
}

class IntProperty(mmkv: MMKV, default: Int) : KvProperty<Int>(mmkv, default) {
    override fun get(key: String) = mmkv.decodeInt(key, default)
    override fun put(key: String, value: Int) { mmkv.encode(key, value) }
}

class LongProperty(mmkv: MMKV, default: Long) : KvProperty<Long>(mmkv, default) {
    override fun get(key: String) = mmkv.decodeLong(key, default)
    override fun put(key: String, value: Long) { mmkv.encode(key, value) }
}

class BooleanProperty(mmkv: MMKV, default: Boolean) : KvProperty<Boolean>(mmkv, default) {
    override fun get(key: String) = mmkv.decodeBool(key, default)
    override fun put(key: String, value: Boolean) { mmkv.encode(key, value) }
}

class FloatProperty(mmkv: MMKV, default: Float) : KvProperty<Float>(mmkv, default) {
    override fun get(key: String) = mmkv.decodeFloat(key, default)
    override fun put(key: String, value: Float) { mmkv.encode(key, value) }
}

class StringProperty(mmkv: MMKV, default: String?) : KvProperty<String?>(mmkv, default) {
    override fun get(key: String): String? = mmkv.decodeString(key, default)
    override fun put(key: String, value: String?) { mmkv.encode(key, value) }
}

open class StringSetProperty(mmkv: MMKV, default: Set<String>?) : KvProperty<Set<String>?>(mmkv, default) {
    override fun get(key: String): Set<String>? = mmkv.decodeStringSet(key, default)
    override fun put(key: String, value: Set<String>?) { mmkv.encode(key, value) }
}

/**
 * SetProperty adds nothing to StringSetProperty; both store values the same way.
 */
class SetProperty(mmkv: MMKV, default: Set<String>?) : StringSetProperty(mmkv, default)

class ByteArrayProperty(mmkv: MMKV, default: ByteArray?) : KvProperty<ByteArray?>(mmkv, default) {
    /**
     * A missing value comes back as null and is replaced by default.
     */
    override fun get(key: String): ByteArray? = mmkv.decodeBytes(key) ?: default
    override fun put(key: String, value: ByteArray?) { mmkv.encode(key, value) }
}

/** Any other type, kept as its Gson JSON. */
class ObjectProperty<T>(private val clazz: Class<T>, mmkv: MMKV, default: T?) : KvProperty<T?>(mmkv, default) {
    /**
     * Stored JSON is parsed into clazz; when no string is stored, or parsing yields null, default
     * is returned. A JSON syntax error from Gson propagates to the caller.
     */
    override fun get(key: String): T? =
        mmkv.decodeString(key, null)?.let { GsonUtils.gson.fromJson(it, clazz) } ?: default
    override fun put(key: String, value: T?) { mmkv.encode(key, value?.let { GsonUtils.gson.toJson(it) }) }
}
