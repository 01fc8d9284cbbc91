/*
 * Queues the event on the sender's channel at round 0, where the retry count starts.
 */
package app.event

import com.meta.pandora.data.entity.EventData

class SendOtherProcessJob(private val processor: OtherProcessEventSender, private val event: EventData) {
    suspend operator fun invoke() {
        processor.channel.send(Pair(0, event))
    }
}
