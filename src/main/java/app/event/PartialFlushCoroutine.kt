/*
 * Queues one Part flush instruction, waking the batch loop's receive.
 */
package app.event

/**
 * 分批发送指令协程
 */
internal class PartialFlushCoroutine(
    private val sender: EventSender
) {
    suspend operator fun invoke() {
        sender.flushChannel.send(
            EventSender.FlushType.Part
        )
    }
}
