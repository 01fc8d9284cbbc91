/*
 * Drains the manager's event channel, passing each event unnumbered to consumer in arrival order;
 * the start message is logged only when debug logging is enabled.
 */
package analytics.core

import app.net.LogUtil
import com.meta.pandora.data.entity.EventData
import kotlinx.coroutines.flow.consumeAsFlow

/**
 * 实时消耗事件，供其他处理采用
 */
internal suspend fun PandoraManager.consumeEvent(consumer: (EventData) -> Unit) {
    if (LogUtil.isDebugEnabled()) {
        LogUtil.d(
            LogUtil.TAG,
            "start consume event"
        )
    }
    eventChannel.consumeAsFlow()
        .collect { eventWrapper ->
            consumer(eventWrapper)
        }
}
