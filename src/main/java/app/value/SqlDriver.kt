/*
 * Runs a query, letting binders fill its placeholders and mapper read the cursor.
 */
package app.value

interface SqlDriver {
    fun <R> executeQuery(
        identifier: Int?,
        sql: String,
        mapper: (SqlCursor) -> ValueHolder<R>,
        parameters: Int,
        binders: (SqlStatement.() -> Unit)? = null,
    ): ValueHolder<R>
}
