/*
 * Counts started activities to tell when the whole app enters the foreground or the background,
 * and reports these transitions to the Pandora2 manager's internal event sender. A start from zero
 * activities in the cold state opens a session unless pre-init already did, launches the
 * app-launch event, stamps the foreground time and queues a foreground event carrying the
 * background duration. When the count falls to zero, a check is posted one second later, and a
 * start inside that second removes it, so quick activity switches produce no events.
 */
package app.net

import analytics.core.Pandora2
import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.event.InternalEventSender
import app.event.PlayTimeFirstParams
import app.event.PlayTimeParams
import app.util2.ActionTask
import kotlinx.coroutines.launch

/**
 * App前后台切换检测
 */
abstract class AppLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private val handler = Handler(Looper.getMainLooper())
    private var activityCount = 0
    /**
     * True until a foreground entry is reported, and set true again only by the background check,
     * so a return within the one-second window is not reported a second time.
     */
    private var coldStart: Boolean = true
    private val backgroundTask = BackgroundCheckTask()
    /**
     * The same instance is posted and removed, which is what lets removeCallbacks cancel the
     * pending check.
     */
    private val backgroundCheck = ActionTask(ActionTask.SUB_UI, backgroundTask)

    private inner class BackgroundCheckTask : () -> Unit {
        override fun invoke() {
            if (activityCount == 0) {
                coldStart = true
                val manager = Pandora2.manager
                if (!manager.isConfigInitialized) {
                    throw RuntimeException("pandora not init yet")
                }
                if (LogUtil.instance.isDebugEnabled()) {
                    LogUtil.logger.debug(LogUtil.TAG, "app enter background")
                }
                val internalSender = manager.getInternalEventSender()
                val now = SystemClock.elapsedRealtime()
                internalSender.backgroundTime = now
                // Example: a foreground stamped at 10000 ms and a check running at 70000 ms queues
                // a duration of 60000 ms.
                val foregroundDuration = now - internalSender.foregroundTime
                internalSender.taskQueue.add(
                    InternalEventSender.KEY_BACKGROUND,
                    PlayTimeParams(foregroundDuration, internalSender)
                )
                if (manager.config.flushOnBackground) {
                    manager.flushEvents()
                }
            }
        }
    }

    final override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    final override fun onActivityStarted(activity: Activity) {
        ++activityCount
        if (activityCount == 1) { // app切换到前台
            if (coldStart) {
                val manager = Pandora2.manager
                // Pandora2 must be configured before the first activity starts or the app goes to
                // background, otherwise these callbacks throw.
                if (!manager.isConfigInitialized) {
                    throw RuntimeException("pandora not init yet")
                }
                if (LogUtil.instance.isDebugEnabled()) {
                    LogUtil.logger.debug(LogUtil.TAG, "app enter foreground")
                }
                val preInitDone = manager.preInitDone
                if (!preInitDone) {
                    manager.initSession()
                }
                // The flag is read first so the queued event can carry it, then cleared so later
                // foreground entries open their own session.
                manager.preInitDone = false
                val internalSender = manager.getInternalEventSender()
                internalSender.coroutineScope.launch {
                    internalSender.sendAppLaunchEvent()
                }
                val foregroundSender = manager.getInternalEventSender()
                val now = SystemClock.elapsedRealtime()
                foregroundSender.foregroundTime = now
                val backgroundTime = foregroundSender.backgroundTime
                // A backgroundTime of 0 means no background was stamped yet, as on the first
                // launch, so the reported background duration is 0.
                val backgroundDuration = if (backgroundTime > 0L) now - backgroundTime else 0L
                foregroundSender.taskQueue.add(
                    InternalEventSender.KEY_FOREGROUND,
                    PlayTimeFirstParams(foregroundSender, backgroundDuration, preInitDone)
                )
                coldStart = false
            } else { //取消检测后台
                handler.removeCallbacks(backgroundCheck)
            }
        }
    }

    final override fun onActivityResumed(activity: Activity) {}
    final override fun onActivityPaused(activity: Activity) {}
    final override fun onActivityStopped(activity: Activity) {
        --activityCount
        if (activityCount == 0) { // 需要检测app是否切换到后台,若1秒钟内正好切换到其它Activity则取消事件发送
            handler.postDelayed(backgroundCheck, 1000)
        }
    }

    final override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    final override fun onActivityDestroyed(activity: Activity) {}
}
