/*
 * Fills a Params with the process type, the play time and is_first as yes or no, for use as a
 * params block.
 */
package app.event

import com.meta.pandora.data.entity.Params

class PlayTimeFirstParams(private val sender: InternalEventSender, private val playTime: Long, private val isFirst: Boolean) : Function1<Params, Unit> {
    override fun invoke(params: Params) {
        params.realPut("process_type", sender.config.processInfo.processType)
        params.realPut("play_time", playTime)
        params.realPut("is_first", if (isFirst) "yes" else "no")
    }
}
