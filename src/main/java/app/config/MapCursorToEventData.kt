/*
 * Turns the current cursor row into an EventData2 through the factory, reading columns 0 to 7 by
 * position. Any null column other than label (5) or payload (7) throws from `!!`.
 */
package app.config

import app.value.SqlCursor

internal class MapCursorToEventData(val mapper: EventDataFactory) : (SqlCursor) -> EventData2 {

    override fun invoke(p1: SqlCursor): EventData2 {

        return mapper.invoke(
            p1.getLong(0)!!,
            p1.getString(1)!!,
            p1.getLong(2)!!,
            p1.getLong(3)!!,
            p1.getLong(4)!!,
            p1.getString(5),
            p1.getLong(6)!!,
            p1.getString(7)
        )

    }
}
