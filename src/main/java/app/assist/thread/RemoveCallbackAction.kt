/*
 * Removes the stored Runnable from the holder's handler whenever invoked, ignoring the Throwable.
 */
package app.assist.thread

class RemoveCallbackAction(
    val holder: MainHandler,
    val callback: Runnable
) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        holder.handler.removeCallbacks(callback)
    }
}
