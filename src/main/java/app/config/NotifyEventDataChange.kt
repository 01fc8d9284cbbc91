/*
 * Passes the table name event_data to the given callback once.
 */
package app.config

internal object NotifyEventDataChange : ((String) -> Unit) -> Unit {

    override fun invoke(p1: (String) -> Unit) {
        p1.invoke("event_data")
    }

}
