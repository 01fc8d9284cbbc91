package app.value

/** Runs the SQL of the query classes against a database. */
interface SqlDriver {
    fun <R> executeQuery(
        identifier: Int?,
        sql: String,
        mapper: (SqlCursor) -> ValueHolder<R>,
        parameters: Int,
        binders: (SqlStatement.() -> Unit)? = null,
    ): ValueHolder<R>
}
