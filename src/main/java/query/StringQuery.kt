/*
 * Wraps a ready SQL string as a `SupportSQLiteQuery` that reports zero arguments and binds
 * nothing.
 */
package query

import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery

class StringQuery(@JvmField val query: String) : SupportSQLiteQuery {
    override fun getSql(): String = query

    override fun getArgCount(): Int = 0

    override fun bindTo(program: SupportSQLiteProgram) {}
}
