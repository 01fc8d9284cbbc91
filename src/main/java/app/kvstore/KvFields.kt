/*
 * Builds a KvDelegate for a KvHolder by choosing a typed property wrapper from the reified type
 * argument. getMmkv is called once, when kvField runs, which is normally during the holder's
 * property initialization. The holder's MMKV must therefore already be set at that point. The
 * resulting wrapper and the optional key are then handed to KvDelegate.
 */
package app.kvstore

import com.meta.box.assist.util.property.BooleanProperty
import com.meta.box.assist.util.property.ByteArrayProperty
import com.meta.box.assist.util.property.FloatProperty
import com.meta.box.assist.util.property.IntProperty
import com.meta.box.assist.util.property.KvDelegate
import com.meta.box.assist.util.property.KvHolder
import com.meta.box.assist.util.property.LongProperty
import com.meta.box.assist.util.property.ObjectProperty
import com.meta.box.assist.util.property.StringProperty
import com.meta.box.assist.util.property.StringSetProperty
import com.tencent.mmkv.MMKV

/**
 * Creates a delegate backed by the MMKV property type that matches [T].
 * A null [key] leaves the choice of key to the delegate.
 */
@Suppress("UNCHECKED_CAST")
internal inline fun <reified T : Any> KvHolder.kvField(default: T?, key: String? = null): KvDelegate<T> {
    val mmkv: MMKV = getMmkv()
    return KvDelegate(
        key,
        when (T::class.java) {
            // A reified T : Any resolves to the boxed class, so primitives are matched by
            // javaObjectType. A null or mistyped default becomes 0, 0L, false or 0.0f.
            Int::class.javaObjectType -> IntProperty(mmkv, default as? Int ?: 0)
            Long::class.javaObjectType -> LongProperty(mmkv, default as? Long ?: 0L)
            Boolean::class.javaObjectType -> BooleanProperty(mmkv, default as? Boolean ?: false)
            Float::class.javaObjectType -> FloatProperty(mmkv, default as? Float ?: 0.0f)
            // String, string-set and byte-array defaults stay null when none is given.
            String::class.java -> StringProperty(mmkv, default as? String)
            // This matches only when T is declared as the Set interface itself. The elements are
            // cast to String without a check.
            Set::class.java -> StringSetProperty(mmkv, default as? Set<String>)
            ByteArray::class.java -> ByteArrayProperty(mmkv, default as? ByteArray)
            else -> ObjectProperty(T::class.java, mmkv, default)
        }
    )
}
