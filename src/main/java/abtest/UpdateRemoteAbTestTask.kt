/*
 * Sends the vids, added to common params as "pd_ab_vid_list", to the remote join-group call up to
 * three times, one second apart, until it returns true. A null remoteApi counts as a failed
 * attempt, and without a params source the task returns at once.
 */
package abtest

import kotlinx.coroutines.delay
import app.net.LogUtil

internal class UpdateRemoteAbTestTask(
    private val manager: ABTestManager,
    private val vids: Set<String>,
) {

    suspend fun run() {
        val paramsSource = manager.paramsSource ?: return
        val params = paramsSource.buildCommonParams().also {
            // Every vid must parse as an Int, so one like "abc" throws NumberFormatException
            // before any request.
            val list = vids.map { vid -> vid.toInt() }
            it.realPut("pd_ab_vid_list", list)
        }
        repeat(3) {
            if (LogUtil.isDebugEnabled()) {
                LogUtil.logger.info(LogUtil.TAG, "update remote abtest:${vids}")
            }
            val result = manager.remoteApi?.joinGroup(params.toJsonObj())
            if (LogUtil.isDebugEnabled()) {
                LogUtil.logger.info(LogUtil.TAG, "update remote abtest result:$result")
            }
            if (result == true) {
                return
            }
            delay(1000)
        }
    }
}
