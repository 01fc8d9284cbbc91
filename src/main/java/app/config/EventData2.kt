/*
 * Holds one event record with value semantics: equal when all eight fields match, a hashCode built
 * from the same fields so that equal records hash alike, and a toString that prints every field.
 */
package app.config

internal class EventData2(
    val id: Long,
    val uuid: String,
    val type: Long,
    val timestamp: Long,
    val elapsedRealtime: Long,
    val params: String?,
    val retrySend: Long,
    val biz: String?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventData2) return false
        // After the identity and type checks, fields are compared one by one, and the first
        // mismatch returns false.
        if (this.id != other.id) return false
        if (uuid != other.uuid) return false
        if (this.type != other.type) return false
        if (this.timestamp != other.timestamp) return false
        if (this.elapsedRealtime != other.elapsedRealtime) return false
        if (params != other.params) return false
        if (retrySend != other.retrySend) return false
        if (biz != other.biz) return false
        return true
    }

    override fun hashCode(): Int {
        // Folds each field into the result by multiplying by 31 and adding its hash, in
        // declaration order.
        var result: Int = id.hashCode()
        result = 31 * result + uuid.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + elapsedRealtime.hashCode()
        // A null params or biz adds 0, which agrees with equals, where two nulls match.
        result = 31 * result + (params?.hashCode() ?: 0)
        result = 31 * result + retrySend.hashCode()
        result = 31 * result + (biz?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Event_data(id=$id, uuid=$uuid, type=$type, timestamp=$timestamp, elapsedRealtime=$elapsedRealtime, params=$params, retrySend=$retrySend, biz=$biz)"
    }
}
