/*
 * Reports an install-by-URI result to an optional IPC callback as 1 or 0 and ignores any failure
 * from the call.
 */
package assist

import app.callback.IAssistCallback

class InstallByUriCallback(
    private val service: IAssistCallback?
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        runCatching {
            service?.onCallback("installByUri", if (result) 1 else 0)
        }
    }
}
