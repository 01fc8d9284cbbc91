/*
 * Wraps one event so params can be added before it is sent once to a channel from a coroutine on
 * the given scope.
 */
package app.event

import com.meta.pandora.data.entity.EventData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

//发送的事件 生命周期为发送前
class EventWrapper(val event: EventData, private val channel: Channel<EventData>, private val coroutineScope: CoroutineScope) {
    var sent = false
    /**
     * With a null params map the put is skipped silently.
     */
    fun putParam(value: Any, key: String) {
        this.event.params?.put(key, value)
    }

    fun put(value: Any, key: String) = putParam(value, key)

    /**
     * Returns the wrapper so calls can chain.
     */
    fun put(params: Map<String, Any>) = apply { this.event.params?.put(params) }

    fun addParams(params: Map<String, Any>) = put(params)

    fun commit() = send()

    /**
     * A second call throws even before the first send has reached the channel.
     */
    fun send() {
        if (sent) {
            throw IllegalStateException("event:${this.event.event.kind} duplicate send")
        }
        sent = true
        coroutineScope.launch {
            channel.send(event)
        }
    }
}
