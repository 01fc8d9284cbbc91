/*
 * Records which tables a change touched, either on the driver's current transaction or by handing
 * the names straight to driver.notifyQueries.
 */
package app.db.query

import app.value.SqlDriver

abstract class AbstractQuery(val driver: SqlDriver) {
  /**
   * tableProvider receives an adder and calls it once per table name. Inside a transaction,
   * tx.tables keeps each id once, so a second call with the same id, such as 3 then 3, adds
   * listeners only the first time.
   */
  fun registerTables(tableId: Int, tableProvider: ((String) -> Unit) -> Unit) {
    val tx = driver.currentTransaction()
    if (tx != null) {
      if (tx.tables.add(tableId)) {
        tableProvider { tx.listeners.add(it) }
      }
    } else {
      // Outside a transaction, the names go into a set so that duplicates collapse before
      // notifyQueries runs.
      val updateTables = mutableSetOf<String>()
      tableProvider { updateTables.add(it) }
      driver.notifyQueries(*updateTables.toTypedArray())
    }
  }
}
