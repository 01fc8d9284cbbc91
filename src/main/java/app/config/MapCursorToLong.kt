/*
 * Reads column 0 of the current row as a Long and throws if that column is null.
 */
package app.config

import app.value.SqlCursor

internal object MapCursorToLong : (SqlCursor) -> Long {

    override fun invoke(p1: SqlCursor): Long {
        return p1.getLong(0)!!
    }
}
