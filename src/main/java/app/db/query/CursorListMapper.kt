package app.db.query

import app.config.EventDataListQuery
import app.value.Cursor
import app.value.ValueHolder

class CursorListMapper(private val query: EventDataListQuery) :
  (Cursor) -> ValueHolder.Value<MutableList<Any?>?> {
  override fun invoke(cursor: Cursor): ValueHolder.Value<MutableList<Any?>?> {
    val list = mutableListOf<Any?>()
    while (cursor.next().value) {
      list.add(query.mapper(cursor))
    }
    return ValueHolder.Value(list)
  }
}
