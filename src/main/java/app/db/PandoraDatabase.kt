/*
 * Declares the SDK's event table and a driver that opens it through SQLiteOpenHelper and answers
 * SqlDriver queries. Parameters are bound as strings into an args array, the raw query runs on the
 * readable database, and the mapper walks the cursor through SqlCursor.
 */
package app.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.value.SqlCursor
import app.value.SqlDriver
import app.value.SqlStatement
import app.value.ValueHolder

/** The SDK's database: one table of events waiting to be sent. */
object PandoraDatabase {
    object Schema {
        const val version = 1

        fun create(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS event_data(id INTEGER NOT NULL PRIMARY KEY, uuid TEXT NOT NULL, " +
                    "type INTEGER NOT NULL, timestamp INTEGER NOT NULL, elapsedRealtime INTEGER NOT NULL, " +
                    "params TEXT, retrySend INTEGER NOT NULL, biz TEXT)"
            )
        }
    }
}

/** Opens (and on first use creates) the database file of one environment. */
class AndroidSqliteDriver(private val schema: PandoraDatabase.Schema, context: Context, name: String) :
    SQLiteOpenHelper(context, name, null, schema.version), SqlDriver {
    override fun onCreate(db: SQLiteDatabase) = schema.create(db)
    /**
     * onUpgrade leaves existing tables as they are when the version changes.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    override fun <R> executeQuery(
        identifier: Int?, sql: String, mapper: (SqlCursor) -> ValueHolder<R>, parameters: Int,
        binders: (SqlStatement.() -> Unit)?,
    ): ValueHolder<R> {
        // One slot per parameter, and a slot the binders leave unset stays null. Indexes go
        // straight into the array, so they count from 0.
        val args = arrayOfNulls<String>(parameters)
        binders?.invoke(object : SqlStatement {
            // Numbers are passed as text because rawQuery takes every argument as a string.
            override fun bindLong(index: Int, long: Long?) { args[index] = long?.toString() }
            override fun bindString(index: Int, string: String?) { args[index] = string }
        })
        // use closes the cursor once the mapper returns, so the mapper must read everything it
        // needs inside the call.
        return readableDatabase.rawQuery(sql, args).use { c ->
            mapper(object : SqlCursor {
                override fun next() = ValueHolder.Value(c.moveToNext())
                // SQL NULL reads as Kotlin null, not as 0 or an empty string.
                override fun getLong(index: Int) = if (c.isNull(index)) null else c.getLong(index)
                override fun getString(index: Int) = if (c.isNull(index)) null else c.getString(index)
            })
        }
    }
}
