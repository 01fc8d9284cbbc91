/*
 * Reads and writes the event_data table with raw SQL, getting the database from the supplied
 * function on every call; by default that is the writable Pandora database. Rows are inserted
 * whole, listed oldest id first up to a limit, counted and deleted by id. A LongQuery runs its
 * one-value query only when executeAsOneOrNull is called.
 */
package app.event

import analytics.core.Pandora
import app.config.EventData2
import app.config.EventDataFactory
import android.database.sqlite.SQLiteDatabase

typealias EventStore = EventDataDao

/** The event_data table of the SDK's database: numbered rows waiting to be sent. */
class EventDataDao(private val database: () -> SQLiteDatabase = { Pandora.dbLazy.value.writableDatabase }) {

    /** One value read from a single-row query. */
    inner class LongQuery(private val sql: String) {
        /**
         * Yields null when the query returns no row or a NULL first column, as MAX(id) does on an
         * empty table. The cursor is closed by use.
         */
        fun executeAsOneOrNull(): Long? = database().rawQuery(sql, null).use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }
    }

    fun getDao() = this

    fun getLastEventDataId() = LongQuery("SELECT MAX(id) FROM event_data")

    fun count(): Long = LongQuery("SELECT COUNT(*) FROM event_data").executeAsOneOrNull() ?: 0L

    fun getEventCount(): Long = count()

    internal fun insert(row: EventData2) {
        // The values are positional, so their order must match the column order of event_data.
        database().execSQL(
            "INSERT INTO event_data VALUES (?,?,?,?,?,?,?,?)",
            arrayOf<Any?>(row.id, row.uuid, row.type, row.timestamp, row.elapsedRealtime, row.params, row.retrySend, row.biz)
        )
    }

    /** AppDatabase2's event-list query, on this dao's database (AppDatabase2 reads only the SDK's own). */
    internal fun getEventDataList(limit: Long): List<EventData2> =
        database().rawQuery("SELECT * FROM event_data ORDER BY id ASC LIMIT ?", arrayOf(limit.toString())).use {
            val list = ArrayList<EventData2>()
            while (it.moveToNext()) {
                list += EventDataFactory(
                    it.getLong(0), it.getString(1), it.getLong(2), it.getLong(3), it.getLong(4),
                    if (it.isNull(5)) null else it.getString(5), it.getLong(6), if (it.isNull(7)) null else it.getString(7)
                )
            }
            list
        }

    fun delete(id: Long) {
        database().execSQL("DELETE FROM event_data WHERE id = ?", arrayOf<Any?>(id))
    }
}
