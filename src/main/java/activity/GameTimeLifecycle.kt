/*
 * Tracks game play time from lifecycle callbacks. When the application is created in a game
 * process, it schedules a delayed timer message on a main-looper Handler whose messages go to a
 * MessageDispatcher built with this instance. In any other process, it clears that Handler's
 * queue. The interval, session and total-time fields hold the state that the timer handling and
 * updateGameTimeCoroutine read.
 */
package activity

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import api.monitor.MessageDispatcher
import app.di.DeviceInfo
import app.kvstore.KvStores
import app.repository.AssistRepository
import org.koin.core.context.GlobalContext

/**
 * 游戏时长统计。
 *
 * 游戏进程中通过主线程 Handler 延时发送计时消息，非游戏进程中清空 Handler 的全部消息。
 */
class GameTimeLifecycle(
    val application: Application
) : ActivityLifecycleBase() {

    // 通过 Koin 全局实例获取；若 Koin 未启动则抛出异常
    internal val apiService by lazy {
        val koin = GlobalContext.getOrNull() ?: error("KoinApplication has not been started")
        koin.get<AssistRepository>()
    }
    internal val packageInfo by lazy {
        val koin = GlobalContext.getOrNull() ?: error("KoinApplication has not been started")
        koin.get<DeviceInfo>()
    }
    val kvStore by lazy {
        val koin = GlobalContext.getOrNull() ?: error("KoinApplication has not been started")
        koin.get<KvStores>()
    }
    /**
     * Built once, under a lock, on first access, and always bound to the main looper whatever
     * thread touches it first.
     */
    val handler by lazy(LazyThreadSafetyMode.SYNCHRONIZED, MainHandlerFactory())

    val timerMessageWhat = 1
    /** 计时消息的发送延时（5s） */
    val tickIntervalMs = 5000L
    val syncIntervalMs = 60 * 1000L
    val maxSessionMs = 30 * 60 * 1000L

    var currentActivity: Activity? = null
    var sessionStartTime = 0L
    /**
     * The upload sends its own argument divided by 1000, but on success it stores this field's raw
     * value.
     */
    internal var totalPlayTime = 0L

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onBeforeApplicationCreated(application: Application) {
        if (isGameProcess()) {
            handler.run {
                // Removing first leaves at most one pending timer message if this runs again.
                removeMessages(timerMessageWhat)
                sendEmptyMessageDelayed(timerMessageWhat, tickIntervalMs)
            }
        } else {
            handler.run {
                removeMessages(timerMessageWhat)
                // Passing null clears every pending message and posted runnable on this Handler,
                // not only the timer messages.
                removeCallbacksAndMessages(null)
            }
        }
    }

    private inner class MainHandlerFactory : () -> Handler {
        override fun invoke() = Handler(Looper.getMainLooper(), MessageDispatcher(2, this@GameTimeLifecycle))
    }
}
