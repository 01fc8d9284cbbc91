package app.net

import analytics.core.Pandora
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * A message queue on coroutines: posted tasks and due messages run one at a time, in order, so
 * the state they touch needs no lock.
 */
class Handler(private val callback: (Message) -> Unit) : CoroutineScope {

    class Message(val what: Int)

    override val coroutineContext: CoroutineContext = SupervisorJob() + Pandora.dispatcher

    private val queue = Channel<() -> Unit>(Channel.UNLIMITED)

    init {
        launch {
            for (task in queue) {
                runCatching { task() }.onFailure { LogUtil.logThrowable(it) }
            }
        }
    }

    fun post(task: () -> Unit) {
        queue.trySend(task)
    }

    fun sendEmptyMessageDelayed(what: Int, delayMillis: Long) {
        launch {
            delay(delayMillis)
            post { callback(Message(what)) }
        }
    }
}

/** Puts a task on a Handler's queue. */
class EnqueueTask(private val handler: Handler, private val task: () -> Unit) {
    operator fun invoke() = handler.post(task)
}
