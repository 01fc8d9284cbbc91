/*
 * Invokes the given callback a single time with event_data as its argument.
 */
package app.config

internal object NotifyEventDataInsert : ((String) -> Unit) -> Unit {

    override fun invoke(p1: (String) -> Unit) {
        p1.invoke("event_data")
    }

}
