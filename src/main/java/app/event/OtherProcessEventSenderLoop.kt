/*
 * Collects the channel in order, awaiting each sendToMainProcess before taking the next pair.
 */
package app.event

import kotlinx.coroutines.flow.consumeAsFlow

class OtherProcessEventSenderLoop(private val processor: OtherProcessEventSender) {
    suspend operator fun invoke() {
        processor.channel.consumeAsFlow().collect(processor::sendToMainProcess)
    }
}
