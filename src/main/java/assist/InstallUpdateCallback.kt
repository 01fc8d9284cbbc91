/*
 * Reports an install-update result to an optional IPC callback as 1 or 0 and ignores any failure
 * from the call.
 */
package assist

import app.callback.IAssistCallback

class InstallUpdateCallback(
    private val service: IAssistCallback?
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        runCatching {
            service?.onCallback("installUpdate", if (result) 1 else 0)
        }
    }
}
