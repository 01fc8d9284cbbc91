package com.meta.box.assist.util.property

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A field of a [KvHolder]: stored under [key], or under the holder's prefixKey(field name) when
 * no key is given.
 */
@Suppress("UNCHECKED_CAST")
class KvDelegate<T>(private val key: String?, property: KvProperty<*>) : ReadWriteProperty<KvHolder, T> {
    private val property = property as KvProperty<T>

    private fun keyOf(thisRef: KvHolder, field: KProperty<*>) = key ?: thisRef.prefixKey(field.name)

    override fun getValue(thisRef: KvHolder, property: KProperty<*>): T = this.property.get(keyOf(thisRef, property))

    override fun setValue(thisRef: KvHolder, property: KProperty<*>, value: T) =
        this.property.put(keyOf(thisRef, property), value)
}
