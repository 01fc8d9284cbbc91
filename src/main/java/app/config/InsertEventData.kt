/*
 * Binds one event row's eight values to a statement in column order. Key, label and payload must
 * be non-null here.
 */
package app.config

import app.value.SqlStatement

internal class InsertEventData(
     val id: Long,
     val key: String,
     val startTime: Long,
     val endTime: Long,
     val label: String,
     val size: Long,
     val payload: String,
     /**
      * The row's EventData.type (0 event, 1 crash); binds 0 to 7 follow the cursor's column order.
      */
     val type: Long
) : (SqlStatement) -> Unit {

    override fun invoke(p1: SqlStatement) {
        p1.bindLong(0, id)
        p1.bindString(1, key)
        // type is declared last in the constructor but bound at index 2, between key and
        // startTime. Named arguments avoid mixing up the two orders.
        p1.bindLong(2, type)
        p1.bindLong(3, startTime)
        p1.bindLong(4, endTime)
        p1.bindString(5, label)
        p1.bindLong(6, size)
        p1.bindString(7, payload)
    }

}
