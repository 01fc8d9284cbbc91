/*
 * Forwards the library's fake-interrupt event to a lambda; both kind branches invoke it, and the
 * code is ignored.
 */
package app.download2

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadFakeInterrupt

class FakeInterruptCallback(
    private val kind: Int,
    private val fakeInterrupt: Function0<Unit>,
) : IDownloadFakeInterrupt {

    override fun on(code: Int) {
        when (kind) {
            0 -> fakeInterrupt.invoke()
            else -> fakeInterrupt.invoke()
        }
    }
}
