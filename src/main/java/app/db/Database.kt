package app.db

import analytics.core.Pandora
import app.value.SqlDriver

/** The SDK's database as its generated queries reach it. */
abstract class Database {
    val driver: SqlDriver get() = Pandora.dbLazy.value
}
