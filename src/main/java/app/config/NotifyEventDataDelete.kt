/*
 * Calls the supplied callback once with the table name event_data.
 */
package app.config

internal object NotifyEventDataDelete : ((String) -> Unit) -> Unit {

    override fun invoke(p1: (String) -> Unit) {
        p1.invoke("event_data")
    }

}
