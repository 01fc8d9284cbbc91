/*
 * Classifies one timestamped event into a send mode and acts on it. An empty or blacklisted kind
 * blocks the event. Otherwise withAllCache takes precedence over isImmediately, and a kind in
 * specific_kind_list is sent immediately while any other is saved. Every non-blocked mode first
 * goes through sender.store.save, whose callback supplies the params used afterwards.
 */
package app.event

import app.net.LogUtil
import com.meta.pandora.data.entity.EventData
import kotlinx.coroutines.launch

/**
 * 投递事件协程，根据投递策略进行不同处理
 * @param dataPair 待投递事件
 */
internal class SendCoroutine(
    private val sender: EventSender,
    private val dataPair: Pair<Long, EventData>
) {

    operator fun invoke() {
        val (timestamp, eventData) = dataPair
        // The block checks come first, so a blacklisted event is dropped even if it asks for
        // immediate or full sending.
        val sendMode = when {
            eventData.event.kind.isEmpty() -> {
                SendPolicy.SendMode.Block
            }

            // A null config or list makes this comparison false, so the event is not blocked.
            sender.policy.configManager.config?.black_kind_list?.contains(eventData.event.kind) == true -> {
                SendPolicy.SendMode.Block
            }

            eventData.withAllCache -> {
                SendPolicy.SendMode.SendAll
            }

            eventData.isImmediately -> {
                SendPolicy.SendMode.Send
            }

            else -> {
                if (sender.policy.configManager.config?.specific_kind_list?.contains(eventData.event.kind) == true) {
                    SendPolicy.SendMode.Send
                } else {
                    SendPolicy.SendMode.Save
                }
            }
        }
        if (LogUtil.isDebugEnabled()) {
            LogUtil.getLogger().e(LogUtil.TAG, "event:${eventData.event.kind} use strategy:$sendMode")
        }
        when (sendMode) {
            SendPolicy.SendMode.Save -> {
                sender.store.save(eventData) { params ->
                    sender.saveEvent(timestamp, eventData, params, false)
                }
            }

            // The event is dropped: nothing is stored or posted.
            SendPolicy.SendMode.Block -> {

            }

            SendPolicy.SendMode.Send -> {
                sender.store.save(eventData) { params ->
                    sender.launch {
                        // The realtime job carries only this one event.
                        val job = sender.buildJob(listOf(params.toJsonObj()))
                        try {
                            if (sender.api.postRtEvents(job)) {
                                if (LogUtil.isDebugEnabled()) {
                                    LogUtil.getLogger().e(LogUtil.TAG, "single send success")
                                }
                            } else {
                                if (LogUtil.isDebugEnabled()) {
                                    LogUtil.getLogger().e(LogUtil.TAG, "single send failure,save")
                                }
                                // A rejected post keeps the event by saving it, passing isSend =
                                // true, unlike the Save and SendAll paths.
                                sender.saveEvent(timestamp, eventData, params, isSend = true)
                            }
                        } catch (e: Throwable) {
                            LogUtil.logThrowable(e)
                            // Any throwable from building or posting is logged, and the event is
                            // saved the same way as a rejected post.
                            sender.saveEvent(timestamp, eventData, params, isSend = true)
                        }
                    }
                }
            }

            SendPolicy.SendMode.SendAll -> {
                sender.store.save(eventData) { params ->
                    sender.saveEvent(timestamp, eventData, params, false)
                    // 通知立即全部上传
                    sender.flushChannel.trySend(EventSender.FlushType.All)
                }
            }
        }
    }
}
