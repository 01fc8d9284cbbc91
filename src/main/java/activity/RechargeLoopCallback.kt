/*
 * Checks once, on the IO dispatcher, whether the host reports this order paid. If it does, it
 * hands the result to IntermodalLifecycle on the main thread. Each invoke runs a single query, so
 * the loop goes on for as long as the uri keeps changing.
 */
package activity

import app.host.provider.HostDataProvider
import assist.provider.HostAssist
import com.meta.box.assist.library.model.CursorResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Observer of the host's loopQueryPay uri: on a change it asks once, and a paid order ends the loop. */
class RechargeLoopCallback(
    private val lifecycle: IntermodalLifecycle,
    private val mode: Int,
    private val v1Action: String?,
    private val cpOrderId: String?,
    val orderCode: String
) : () -> Unit {
    override fun invoke() {
        lifecycle.getScope().launch(Dispatchers.IO) {
            val uri = HostDataProvider.buildLoopQueryPayUrl(lifecycle.gamePackage, orderCode)
            val result = CursorResult.fromCursor(HostDataProvider.queryCursor(lifecycle.metaApp, HostAssist.getAssistUri(uri)))
            // A failed or unpaid result does nothing, and the next invoke asks again.
            if (result.isSucceed()) {
                withContext(Dispatchers.Main) { lifecycle.onLoopQuery(mode, v1Action, cpOrderId, orderCode) }
            }
        }
    }
}
