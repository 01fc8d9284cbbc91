/*
 * Maps every remaining row of a cursor into a list using the query's row mapper.
 */
package app.db.query

import app.config.AppDatabase2.EventDataListQuery
import app.value.Cursor
import app.value.ValueHolder

internal class CursorListMapper(private val query: EventDataListQuery<*>) :
  (Cursor) -> ValueHolder.Value<MutableList<Any?>?> {
  override fun invoke(cursor: Cursor): ValueHolder.Value<MutableList<Any?>?> {
    val list = mutableListOf<Any?>()
    // The loop runs until next() reports no row, so an empty result gives an empty list rather
    // than null.
    while (cursor.next().value) {
      list.add(query.mapper(cursor))
    }
    return ValueHolder.Value(list)
  }
}
