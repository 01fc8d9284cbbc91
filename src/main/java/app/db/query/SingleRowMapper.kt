/*
 * Maps a result that must hold at most one row into a single value.
 */
package app.db.query

import app.value.Cursor
import app.value.ValueHolder

class SingleRowMapper(private val query: SqlQuery<Any>) :
  (Cursor) -> ValueHolder.Value<Any?> {

  override fun invoke(cursor: Cursor): ValueHolder.Value<Any?> {
    // With zero rows, the result is a Value that holds null.
    if (!cursor.next().value) {
      return ValueHolder.Value(null)
    }
    val result = query.mapper(cursor)
    // A second row makes check throw IllegalStateException, and the message uses
    // SqlQuery.toString, for example "AppDatabase.sq:selectById".
    check(!cursor.next().value) { "ResultSet returned more than 1 row for $query" }
    return ValueHolder.Value(result)
  }
}
