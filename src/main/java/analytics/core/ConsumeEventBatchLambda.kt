/*
 * Drains the manager's event channel, numbers each event through SequencedFlow using the shared
 * eventLogger counter, and passes each numbered pair to eventSender, suspending until the channel
 * closes.
 */
package analytics.core

import app.net.TimestampHolder
import com.meta.pandora.data.entity.EventData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.consumeAsFlow

/**
 * 消耗事件，编号后转发给事件发送器
 */
internal suspend fun PandoraManager.consumeEvent(
    eventLogger: TimestampHolder
) {
    val eventSender = this.eventSender
    eventChannel.consumeAsFlow().collect(
        SequencedFlow<EventData>(
            upstream = FlowCollector { (timestamp, event) ->
                eventSender.send(timestamp to event)
            },
            eventLogger,
        )
    )
}
