/*
 * Defines a query that reads at most `limit` rows of event_data in ascending id order. executeList
 * runs the SQL through the driver with its own row mapper, binding the stored limit as the only
 * parameter.
 */
package app.config

import app.db.Database
import app.db.query.Query
import app.value.SqlCursor
import app.value.ValueHolder

internal class AppDatabase2 : Database(){

    internal inner class EventDataListQuery<out T : Any>(
        private val limit: Long,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {


        override fun toString(): String = "AppDatabase.sq:getEventDataList"


        fun <R> executeList(mapper: (SqlCursor) -> ValueHolder<R>):ValueHolder<R> =
            driver.executeQuery(
                714466169,
                """SELECT * FROM event_data ORDER BY id ASC LIMIT ?""", mapper, 1
            ) {
                // Index 0 fills the single ? in the LIMIT clause, which matches the parameter
                // count of 1 passed above.
                bindLong(0, limit)
            }

    }


}
