/*
 * Adapts OtherProcessEventSender to an (EventData) -> Unit function by forwarding each event to
 * send.
 */
package analytics.core

import app.event.OtherProcessEventSender
import com.meta.pandora.data.entity.EventData

internal class EventSenderAdapter(val receiver: OtherProcessEventSender) : (EventData) -> Unit {
    override fun invoke(data: EventData) {
        receiver.send(data)
    }
}
