/*
 * Binds one id as the first statement parameter, for statements keyed by a single id.
 */
package app.config

import app.value.SqlStatement

internal class BindId(val id: Long) : (SqlStatement) -> Unit {

    override fun invoke(p1: SqlStatement) {
        p1.bindLong(0, id)
    }
}
