package activity

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import app.di.DeviceInfo
import app.handler.HandlerCallback
import app.kvstore.KvStores
import app.repository.AssistRepository
import b8.b0_2

/**
 * 游戏时长统计。
 *
 * 游戏进程中通过主线程 Handler 延时发送计时消息，非游戏进程中清空 Handler 的全部消息。
 */
class GameTimeLifecycle(
    private val mApplication: Application
) : ActivityLifecycleBase() {

    // 通过 Koin 全局实例获取；若 Koin 未启动则抛出异常
    internal val apiService by lazy {
        val koin = b0_2.f ?: error("KoinApplication has not been started")
        koin.a.b.a(null, AssistRepository::class, null) as AssistRepository
    }
    internal val packageInfo by lazy {
        val koin = b0_2.f ?: error("KoinApplication has not been started")
        koin.a.b.a(null, DeviceInfo::class, null) as DeviceInfo
    }
    val kvStore by lazy {
        val koin = b0_2.f ?: error("KoinApplication has not been started")
        koin.a.b.a(null, KvStores::class, null) as KvStores
    }
    private val handler by lazy(LazyThreadSafetyMode.SYNCHRONIZED, MainHandlerFactory())

    private val timerMessageWhat = 1
    /** 计时消息的发送延时（5s） */
    private val tickIntervalMs = 5000L
    private val syncIntervalMs = 60 * 1000L
    private val maxSessionMs = 30 * 60 * 1000L

    private var currentActivity: Activity? = null
    private var sessionStartTime = 0L
    internal var totalPlayTime = 0L

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onBeforeApplicationCreated(application: Application) {
        if (isGameProcess()) {
            handler.run {
                removeMessages(timerMessageWhat)
                sendEmptyMessageDelayed(timerMessageWhat, tickIntervalMs)
            }
        } else {
            handler.run {
                removeMessages(timerMessageWhat)
                removeCallbacksAndMessages(null)
            }
        }
    }

    private inner class MainHandlerFactory : () -> Handler {
        override fun invoke() = Handler(Looper.getMainLooper(), HandlerCallback(2, this@GameTimeLifecycle))
    }
}
