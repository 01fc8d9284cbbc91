/*
 * Polls the host for an order's payment result, used as a suspend function that receives a
 * coroutine scope. A successful query hands mode, onFinish, resultKey and orderCode to the owner's
 * onLoopQuery on the main dispatcher. When the loop ends, it unregisters the pay observer and
 * clears the owner's loopJob.
 */
package activity

import assist.provider.HostAssist
import com.meta.box.assist.library.model.CursorResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.net.Logger
import app.host.provider.HostDataProvider

class RechargeLoop(
    private val totalDuration: Long,
    private val interval: Long,
    private val owner: IntermodalLifecycle,
    private val orderCode: String,
    private val mode: Int,
    private val onFinish: String?,
    private val resultKey: String?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Polls the host once per interval until the payment succeeds, the time is used up or paying stops
        var count = (totalDuration / interval).toInt()
        while (count > 0 && owner.isPaying) {
            // Waiting before each query means the first check happens one interval after the
            // start.
            delay(interval)
            val uri = HostDataProvider.buildLoopQueryPayUrl(owner.gamePackage, orderCode)
            val loopQueryPayResult = CursorResult.fromCursor(
                HostDataProvider.queryCursor(owner.metaApp, HostAssist.getAssistUri(uri)),
            )
            Logger.debug("loopQueryPayResult :$loopQueryPayResult")
            val result = loopQueryPayResult.isSucceed()
            Logger.debug("rechargeLoop $count, result:$result")
            if (result) {
                withContext(Dispatchers.Main) {
                    owner.onLoopQuery(mode, onFinish, resultKey, orderCode)
                }
                break
            }
            count--;
        }
        HostDataProvider.removePayObserver(
            owner.emptyCallback,
            owner.gamePackage, orderCode
        )
        // Cleared last, so the owner shows no running loop only once polling has finished.
        owner.loopJob = null
    }
}
