/*
 * Adds a listener interface with a single onChanged callback on top of the mapper-holding base.
 */
package app.db.query

import app.value.Cursor

abstract class Query<out RowType : Any>(
  mapper: (Cursor) -> RowType
) : BaseQuery<RowType>(mapper) {
  interface QueryListener {
    fun onChanged()
  }
}
