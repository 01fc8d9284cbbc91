/*
 * Runs an endless loop that waits for a flush instruction on sender.flushChannel, sends one batch
 * through sender.sendBatch, and then schedules the next instruction after a computed delay. The
 * same batch set is reused for every send. Consecutive failures drive a randomized backoff, while
 * a success picks either 500 ms or an interval based on cache size and time since the last send.
 * Each scheduled timer is cancelled as soon as the next instruction arrives, so only one pending
 * re-send remains alive.
 */
package app.event

import app.net.LogUtil
import com.meta.pandora.data.entity.EventData
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.net.MapBackedSet

/**
 * 分批发送事件协程
 */
internal class BatchLooperCoroutine(
    private val sender: EventSender
) {
    /**
     * The loop has no exit, so this returns only by an exception, such as cancellation thrown from
     * receive or sendBatch.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // 发送失败累计次数
        var errorCount = 0
        // 上传批次缓存
        val batch = MapBackedSet<EventData>()
        // 挂起等待发送指令
        var flushType = sender.flushChannel.receive()
        var startTime = System.currentTimeMillis()
        // Nothing is sent until the first instruction arrives.
        var result = sender.sendBatch(batch)
        while (true) {
            //计算耗时
            val spendTime = System.currentTimeMillis() - startTime
            //错误计数处理
            if (!result.success) errorCount++
            else errorCount = 0
            //计算间隔
            val interval = if (result.success) {
                // 全部上传或批次已满时间隔 500 ms
                if (flushType == EventSender.FlushType.All || result.batchFull) 500L
                // 未填满一批事件间隔 一分钟内 5s ；1分钟后按配置间隔
                else if (sender.cache.count() < (sender.policy.configManager.config?.send_strategy
                        ?: sender.policy.configManager.defaultSendStrategy).batch_size
                ) if (System.currentTimeMillis() - sender.policy.lastSendTime < 60_000) 5_000L
                else (sender.policy.configManager.config?.send_strategy
                    ?: sender.policy.configManager.defaultSendStrategy).interval_ms
                else 500L
            } else if (errorCount > 3) {
                // Backoff starts at the fourth straight failure: 4..8 gives 1000 to 3000 ms, 9..13
                // gives 11000 to 15000 ms, and 14 or more gives 61000 to 90000 ms; failures 1 to 3
                // fall through to 500 ms.
                when (errorCount) {
                    in 4..8 -> (1 + Random.nextInt(3)) * 1000L
                    in 9..13 -> (11 + Random.nextInt(5)) * 1000L
                    else -> (61 + Random.nextInt(30)) * 1000L
                }
            } else {
                500L
            }
            //计算最终间隔时间
            val finalInterval = if (interval > spendTime) interval - spendTime else 0L
            if (result.flushAll) {
                if (LogUtil.isDebugEnabled()) {
                    LogUtil.getLogger().e(
                        LogUtil.TAG,
                        "batch send $flushType,result:$result,errorCount:$errorCount,spendTime:$spendTime,interval:$finalInterval"
                    )
                }
                // 发送本次耗时
                scope.launch {
                    // Launched so the loop does not suspend while sender.signals cannot accept the
                    // value.
                    sender.signals.send(spendTime)
                }
            }

            // The timer waits for the interval minus the time spent sending; with a 5000 ms
            // interval and 1200 ms spent it waits 3800 ms, and if sending took longer than the
            // interval it waits 0 ms.
            val timer = when (flushType) {
                EventSender.FlushType.Part -> {
                    //分批上传指令，延时指定时间后重新分批发送
                    scope.launch {
                        delay(finalInterval)
                        sender.flushChannel.send(
                            EventSender.FlushType.Part
                        )
                    }
                }

                EventSender.FlushType.All -> {
                    //全部上传指令，直到缓存没有数据被发送或剩余一批事件后转为分批上发模式
                    scope.launch {
                        delay(finalInterval)
                        //未完成全发，递归重发
                        if (result.flushAll) sender.flushChannel.send(
                            EventSender.FlushType.All
                        )
                        //一批发送后剩余不足一批，待分批模式发送
                        else sender.flushChannel.send(
                            EventSender.FlushType.Part
                        )
                    }
                }
            }
            flushType = sender.flushChannel.receive()
            // The instruction may come from elsewhere, so the pending timer is cancelled to stop
            // it queuing an extra instruction.
            timer.cancel()
            startTime = System.currentTimeMillis()
            result = sender.sendBatch(batch)
        }
    }
}
