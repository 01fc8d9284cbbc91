/*
 * Hands the event_data table name to the callback it receives, once.
 */
package app.config

internal object NotifyEventDataUpdate : ((String) -> Unit) -> Unit {

    override fun invoke(p1: (String) -> Unit) {
        p1.invoke("event_data")
    }

}
