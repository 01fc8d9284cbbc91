/*
 * Adapts a Boolean callback into a no-argument function that always passes true.
 */
package app.floatball

class InvokeWithTrue(private val callback: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        callback.invoke(true)
    }
}
