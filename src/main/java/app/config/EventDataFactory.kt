/*
 * Builds an EventData2 from eight column values, passing them through in the same order. label and
 * payload are the only arguments allowed to be null.
 */
package app.config

internal object EventDataFactory : (Long, String, Long, Long, Long, String?, Long, String?) -> EventData2 {

    override fun invoke(
        id: Long,
        key: String,
        type: Long,
        startTime: Long,
        endTime: Long,
        label: String?,
        size: Long,
        payload: String?
    ): EventData2 {

        return EventData2(id, key, type, startTime, endTime, label, size, payload)

    }
}
