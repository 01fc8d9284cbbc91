package app.event

import analytics.core.Pandora
import app.config.AppDatabase2
import app.config.EventData2
import app.config.EventDataFactory
import app.config.MapCursorToEventData
import app.db.query.CursorListMapper
import android.database.sqlite.SQLiteDatabase

typealias EventStore = EventDataDao

/** The event_data table of the SDK's database: numbered rows waiting to be sent. */
class EventDataDao(private val database: () -> SQLiteDatabase = { Pandora.dbLazy.value.writableDatabase }) {

    /** One value read from a single-row query. */
    inner class LongQuery(private val sql: String) {
        fun executeAsOneOrNull(): Long? = database().rawQuery(sql, null).use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }
    }

    fun getDao() = this

    fun getLastEventDataId() = LongQuery("SELECT MAX(id) FROM event_data")

    fun count(): Long = LongQuery("SELECT COUNT(*) FROM event_data").executeAsOneOrNull() ?: 0L

    fun getEventCount(): Long = count()

    internal fun insert(row: EventData2) {
        database().execSQL(
            "INSERT INTO event_data VALUES (?,?,?,?,?,?,?,?)",
            arrayOf<Any?>(row.id, row.uuid, row.type, row.timestamp, row.elapsedRealtime, row.params, row.retrySend, row.biz)
        )
    }

    @Suppress("UNCHECKED_CAST")
    internal fun getEventDataList(limit: Long): List<EventData2> =
        AppDatabase2().EventDataListQuery(limit, MapCursorToEventData(EventDataFactory))
            .let { it.executeList(CursorListMapper(it)).value } as List<EventData2>

    fun delete(id: Long) {
        database().execSQL("DELETE FROM event_data WHERE id = ?", arrayOf<Any?>(id))
    }
}
