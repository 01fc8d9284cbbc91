/*
 * Ties a fixed SQL string, a numeric key and a driver into a query that runs through
 * driver.executeQuery with any mapper the caller supplies, such as SingleRowMapper or
 * CursorListMapper.
 */
package app.db.query

import app.value.Cursor
import app.value.SqlDriver
import app.value.ValueHolder

class SqlQuery<out RowType : Any> constructor(
  val queryKey: Int,
  queries: Array<String>,
  val driver: SqlDriver,
  val queryName: String,
  val sql: String,
  mapper: (Cursor) -> RowType
) : Query<RowType>(mapper) {
  /**
   * This is used only by toString, which labels the query in error messages.
   */
  private val fileName = "AppDatabase.sq"

  /**
   * The mapper passed here decides the result's shape, while the row mapper given to the
   * constructor is reached separately through query.mapper.
   */
  fun <R> execute(mapper: (Cursor) -> ValueHolder<R>): ValueHolder<R> {
    return driver.executeQuery(
      queryKey,
      sql,
      mapper,
      0,
      null
    )
  }

  override fun toString() = "$fileName:$queryName"
}
