package analytics.core

import com.meta.pandora.data.entity.Event
import com.meta.pandora.data.entity.Params

/**
 * Holds the process-wide manager and a sender that tags each event's params as inner statistics.
 */
object PandoraBridge {
    /**
     * Must be assigned before Sender.send runs, or access throws.
     */
    lateinit var pandoraManager: PandoraManager

    object Sender : PandoraSender {
        override fun send(event: Event, action: ((Params) -> Unit)?) {
            pandoraManager.sendEvent(event, TagParamsAction("inner/statistics", action))
        }
    }
}
