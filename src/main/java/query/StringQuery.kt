package query

import sql.SqlProgram

class StringQuery(@JvmField val query: String) : SqlQuery {
    override fun getQuery(): String = query

    /**
     * Fixed query text has no parameters, so binding does nothing.
     */
    override fun bind(program: SqlProgram) {}
}
