/*
 * Returns the first column of a row as a non-null Long; a null value throws.
 */
package app.config

import app.value.SqlCursor

internal object MapIdColumn : (SqlCursor) -> Long {

    override fun invoke(p1: SqlCursor): Long {
        return p1.getLong(0)!!
    }

}
