package app.value

/** The rows of a query, read column by column (index 0 first) after each successful next(). */
interface SqlCursor {
    fun next(): ValueHolder<Boolean>

    fun getLong(index: Int): Long?

    fun getString(index: Int): String?
}

/** The query classes' name for the same cursor. */
typealias Cursor = SqlCursor
