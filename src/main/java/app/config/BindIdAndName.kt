/*
 * Binds the id at index 0 and the name at index 1, in that order.
 */
package app.config

import app.value.SqlStatement

internal class BindIdAndName(val id: Long, val name: String) : (SqlStatement) -> Unit {

    override fun invoke(p1: SqlStatement) {
        p1.bindLong(0, id)
        p1.bindString(1, name)
    }
}
