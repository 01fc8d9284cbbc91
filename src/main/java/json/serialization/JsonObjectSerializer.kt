/*
 * Serializes JsonObject as a map of JSON elements through a g0_2 built over JsonElementSerializer,
 * and wraps the decoded map as a JsonObject on the way in. Its descriptor names itself
 * "kotlinx.serialization.json.JsonObject", forwards index lookup, element count and element
 * descriptors to an inner f0_2, and reports no annotations.
 */
package json.serialization

import b8.f0_2
import b8.g0_2
import b8.g1_2
import plugin.i_2

object JsonObjectSerializer : x7.b_2<JsonObject> {

    object JsonObjectDescriptor : z7.e_2 {
        val serialName: String = "kotlinx.serialization.json.JsonObject"

        // Map descriptor with string keys and JSON element values
        val mapDescriptor: f0_2 = f0_2(g1_2.b, JsonElementSerializer.descriptor)

        override fun a(name: String): Int = mapDescriptor.a(name)

        override fun b(): String = serialName

        override fun c(): z7.i_2 = z7.j_2.c_2.a

        override fun d(): Int = mapDescriptor.d

        /**
         * Names an element by its index as text, e.g. 2 gives "2".
         */
        override fun e(index: Int): String = index.toString()

        override fun f(): Boolean = false

        override fun getAnnotations(): List<Annotation> = emptyList()

        override fun h(): Boolean = false

        override fun i(index: Int): List<Annotation> {
            // The inner result is discarded; an empty list is always returned.
            mapDescriptor.i(index)
            return emptyList()
        }

        override fun j(index: Int): z7.e_2 = mapDescriptor.j(index)

        override fun k(index: Int): Boolean {
            // The inner result is discarded; false is always returned.
            mapDescriptor.k(index)
            return false
        }
    }

    override val descriptor: z7.e_2 = JsonObjectDescriptor

    override fun deserialize(decoder: a8.e_2): JsonObject {
        i_2.k(decoder)
        val map = g0_2(JsonElementSerializer).deserialize(decoder)
        return JsonObject(map)
    }

    override fun serialize(encoder: a8.f_2, value: JsonObject) {
        i_2.i(encoder)
        g0_2(JsonElementSerializer).serialize(encoder, value)
    }
}
