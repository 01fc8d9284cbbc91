/*
 * Holds the function that turns the cursor's current row into one RowType value, and the query
 * types here build on it.
 */
package app.db.query

import app.value.Cursor

abstract class BaseQuery<out RowType : Any>(
  val mapper: (Cursor) -> RowType
)
