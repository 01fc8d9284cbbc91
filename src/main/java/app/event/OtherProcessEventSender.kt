/*
 * Forwards events from a secondary process to the app's content provider at authority
 * packageName.pandora. Each send queues the event, tagged with round 0, on an unlimited channel.
 * One loop, started at construction, drains the channel in order and hands each pair to
 * sendToMainProcess, so a slow retry holds back the events behind it. Failed events are requeued
 * with a higher round number.
 */
package app.event

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import analytics.core.Pandora
import app.net.JsonUtils
import app.net.LogUtil
import com.meta.pandora.data.entity.EventData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class OtherProcessEventSender(application: Application) : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
    val context: Context = application
    private val scope = CoroutineScope(Pandora.ioDispatcher)
    val channel = Channel<Pair<Int, EventData>>(Channel.UNLIMITED)

    /**
     * Must stay below scope and channel, which are initialized in declaration order before this
     * block launches the loop.
     */
    init {
        scope.launch {
            OtherProcessEventSenderLoop(this@OtherProcessEventSender).invoke()
        }
    }

    fun send(event: EventData) {
        launch { SendOtherProcessJob(this@OtherProcessEventSender, event)() }
    }

    suspend fun sendToMainProcess(pair: Pair<Int, EventData>) {
        val event = pair.second
        // The event travels as JSON under the bundle key event_value.
        val value = JsonUtils.encodeToString(EventData.serializer(), event)
        val bundle = Bundle()
        bundle.putString("event_value", value)
        val uri = Uri.parse("content://${context.packageName}.pandora")
        val method = "method_event"
        // Attempts 0 and 1 retry after 100 ms, and attempt 2 ends the round, so a failing event
        // costs about 1.2 s before it is requeued.
        repeat(3) {
            try {
                context.contentResolver.call(uri, method, null, bundle)
                // Returns from sendToMainProcess itself, because repeat is inline, which ends the
                // retries.
                return
            } catch (e: Exception) {
                LogUtil.instance.logThrowable(e)
                if (it < 2) {
                    if (LogUtil.instance.isDebugEnabled)
                        LogUtil.logger.debug(LogUtil.TAG, "send ${event.event} to main process error,retry immediately")
                    delay(100)
                } else {
                    // After the third failure the event waits 1 s and is requeued at the back with
                    // round plus one; past round 100 it is dropped, so the loop goes on.
                    if (pair.first < 100) {
                        if (LogUtil.instance.isDebugEnabled)
                            LogUtil.logger.debug(LogUtil.TAG, "send ${event.event} to main process error,retry later")
                        delay(1000)
                        channel.trySend(Pair(pair.first + 1, event))
                    } else {
                        if (LogUtil.instance.isDebugEnabled)
                            LogUtil.logger.debug(LogUtil.TAG, "drop ${event.event} after ${pair.first} rounds")
                    }
                }
            }
        }
    }
}
