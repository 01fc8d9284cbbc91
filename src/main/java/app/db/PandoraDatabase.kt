package app.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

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
    SQLiteOpenHelper(context, name, null, schema.version) {
    override fun onCreate(db: SQLiteDatabase) = schema.create(db)
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
