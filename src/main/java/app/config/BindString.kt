/*
 * Binds a single string as the first parameter of a statement.
 */
package app.config

import app.value.SqlStatement

internal class BindString(val value: String) : (SqlStatement) -> Unit {

    override fun invoke(p1: SqlStatement) {
        p1.bindString(0, value)
    }
}
