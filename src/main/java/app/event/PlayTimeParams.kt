/*
 * Fills a Params with the sender's process type and the play time, for use as a params block.
 */
package app.event

import com.meta.pandora.data.entity.Params

class PlayTimeParams(private val playTime: Long, private val sender: InternalEventSender) : Function1<Params, Unit> {
    override fun invoke(params: Params) {
        params.realPut("process_type", sender.config.processInfo.processType)
        params.realPut("play_time", playTime)
    }
}
