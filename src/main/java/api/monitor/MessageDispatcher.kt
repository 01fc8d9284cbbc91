/*
 * Routes messages from several Android Handlers to one of five owners chosen by kind: an
 * ApiMonitor for 0, AssistLoginGuideLifecycle for 1, GameTimeLifecycle for 2, RealNameLifecycle
 * for 3, and ActivityFloatManager for any other value. Most branches keep a loop going by posting
 * the same what again, with a delay, on the owner's own handler, so one first message starts a
 * repeating check. The game-time branch decides each tick whether the app is really being played,
 * adds the tick to several MMKV counters, and at intervals hands totals to updateGameTimeCoroutine
 * and an analytics event. The float-ball branch puts float views back on top or updates their
 * layout when other windows cover them.
 */
package api.monitor

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.text.TextUtils
import android.view.WindowManager
import org.koin.core.context.GlobalContext
import analytics.core.Pandora2
import com.meta.box.assist.BuildConfig
import com.meta.box.assist.function.analytics.resid.ResIdBean
import app.net.Logger
import activity.AssistLoginGuideLifecycle
import activity.GameTimeLifecycle
import activity.RealNameLifecycle
import activity.updateGameTimeCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.floatball.ActivityFloatManager
import app.floatball.FloatWindowHolder
import app.floatball.IgnoredViewClass
import app.util2.GsonUtils
import app.util2.ReflectUtils
import app.host.provider.HostDataProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * kind picks the branch and target is cast to that branch's owner type, so a kind paired with the
 * wrong target throws ClassCastException on the first message handled.
 */
class MessageDispatcher(@JvmField val kind: Int, @JvmField val target: Any) : Handler.Callback {

    /**
     * Returning true marks the message as handled, while false lets the Handler's own
     * handleMessage run as well; the login-guide and real-name branches return false even after
     * they act.
     */
    override fun handleMessage(msg: Message): Boolean {
        when (kind) {
            0 -> {
                val instance = target as ApiMonitor
                // Two whats are used here: 1 queues msg.obj as an error and 2 flushes queued
                // errors; anything else is not handled.
                if (msg.what != 1) {
                    if (msg.what != 2) {
                        return false
                    }
                    try {
                        instance.flushErrors()
                    } catch (e: Exception) {
                    } finally {
                        // Rescheduling sits in finally, so the one-minute flush loop keeps running
                        // even when flushErrors throws.
                        instance.handler.sendEmptyMessageDelayed(2, 60000)
                    }
                    return true
                }
                try {
                    // Errors from addError are swallowed and the message still counts as handled.
                    instance.addError(msg.obj)
                    return true
                } catch (e2: Exception) {
                    return true
                }
            }
            1 -> {
                val instance2 = target as AssistLoginGuideLifecycle
                // What 4 runs a single dialog check, while what 5 checks both status and dialog
                // and then repeats itself every 5000 ms.
                if (msg.what == 4) {
                    Logger.logger.log("Handler WHAT_NO_TIME")
                    instance2.checkLoginDialogVisible()
                    return false
                } else if (msg.what != 5) {
                    return false
                } else {
                    Logger.logger.log("Handler WHAT_CYCLE_CHECK")
                    instance2.checkLoginGuideStatus()
                    instance2.checkLoginDialogVisible()
                    // Removing pending 5s before posting leaves at most one cycle message queued,
                    // so extra triggers cannot start parallel loops.
                    instance2.handler.removeMessages(5)
                    instance2.handler.sendEmptyMessageDelayed(5, 5000)
                    return false
                }
            }
            2 -> {
                val instance3 = target as GameTimeLifecycle
                // The timer what comes from the instance rather than a constant, and only that
                // what is handled here.
                val timerWhat = instance3.timerMessageWhat
                if (msg.what != timerWhat) {
                    return false
                }
                // z ends up true only when this tick should count as play time; with an empty
                // gamePackage it stays false, so no time is added, but totals already gathered are
                // still flushed and reported below.
                var z = false
                if (instance3.gamePackage.length > 0) {
                    val activity = instance3.currentActivity
                    val application = instance3.application
                    // The game counts as played only while it is in front and the screen is on and unlocked
                    if (Build.VERSION.SDK_INT >= 23) {
                        // The package compared here is this app's own package, read from the
                        // application, not gamePackage.
                        val packageName = application.getPackageName()
                        val systemService = application.getSystemService("activity")
                        if (systemService != null) {
                            val list2 = (systemService as ActivityManager).getRunningTasks(1)
                            if (list2 != null && !list2.isEmpty()) {
                                val componentName = list2[0].topActivity
                                if (componentName != null && !TextUtils.isEmpty(packageName) && packageName == componentName.packageName) {
                                    val powerManager2 = application.getSystemService("power") as? PowerManager
                                    if (powerManager2 != null && powerManager2.isInteractive()) {
                                        z = !(application.getSystemService("keyguard") as KeyguardManager).isKeyguardLocked()
                                    }
                                }
                            }
                        }
                    } else {
                        // Below API 23 the running processes are checked instead, matching any
                        // process whose name starts with this app's package.
                        val activityManager = application.getSystemService("activity") as ActivityManager
                        val list = activityManager.getRunningAppProcesses()
                        // Importance 300 (service) is skipped, 400 (background) marks the app as backgrounded,
                        // any other importance of a matching process ends the search as not backgrounded
                        var isBackground = false
                        if (list != null) {
                            for (runningAppProcessInfo in list) {
                                if (runningAppProcessInfo.processName.startsWith(application.getPackageName(), false)) {
                                    val importance = runningAppProcessInfo.importance
                                    if (importance != 300) {
                                        if (importance != 400) {
                                            isBackground = false
                                            break
                                        }
                                        isBackground = true
                                    }
                                }
                            }
                        }
                        if (!isBackground) {
                            val powerManager = application.getSystemService("power") as? PowerManager
                            if (powerManager != null && powerManager.isInteractive()) {
                                z = !(application.getSystemService("keyguard") as KeyguardManager).isKeyguardLocked()
                            }
                        }
                    }
                    // A Boolean field that ReflectUtils.findField locates on the current
                    // activity's class can veto z: if it reads false, z becomes false. If there is
                    // no activity, no field, a non-Boolean value, or reading throws, z is left as
                    // it was.
                    val fieldValue: Boolean? = if (activity != null) {
                        try {
                            val findField = ReflectUtils.findField(activity.javaClass)
                            if (findField != null) {
                                findField.setAccessible(true)
                            }
                            (if (findField != null) findField.get(activity) else null) as? Boolean
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                    } else {
                        null
                    }
                    if (fieldValue != null) {
                        z = z && fieldValue
                    }
                }
                // The same interval is added per tick and used as the delay before the next tick,
                // so each counted tick stands for one whole interval.
                val tickIntervalMs = instance3.tickIntervalMs
                if (z) {
                    // totalPlayTime holds only the time since the last sync, while the
                    // kv_single_game_time_ key for the package keeps the running total that gets
                    // synced.
                    instance3.totalPlayTime = instance3.totalPlayTime + tickIntervalMs

                    val gamePackage = instance3.gamePackage
                    val cacheKey = "kv_single_game_time_$gamePackage"

                    val currentGameTime = instance3.kvStore.getAnalyticKV().mmkv.getLong(cacheKey, 0L)
                    instance3.kvStore.getAnalyticKV().mmkv.putLong(cacheKey, currentGameTime + tickIntervalMs)
                }
                // Syncs when play stops or when the unsynced time reaches syncIntervalMs, and only
                // if something built up. Example with a 10000 ms tick and a 60000 ms sync
                // interval: six counted ticks reach 60000 and sync; if play stops after two ticks,
                // the next tick has z false with 20000 built up and syncs then.
                if ((!z || instance3.totalPlayTime >= instance3.syncIntervalMs) && instance3.totalPlayTime > 0) {
                    val gamePackage2 = instance3.gamePackage
                    // The value passed on is the stored running total for the package, not the
                    // 60000 or 20000 built up since the last sync.
                    val currentGameTime2 = instance3.kvStore.getAnalyticKV().mmkv.getLong("kv_single_game_time_$gamePackage2", 0L)
                    // Reset before launching, so the next tick starts a new sync period whether or
                    // not the coroutine has run yet.
                    instance3.totalPlayTime = 0
                    GlobalScope.launch {
                        instance3.updateGameTimeCoroutine(currentGameTime2)
                    }
                }
                if (z) {
                    // sessionStartTime grows by one interval for each counted tick and is the
                    // value compared with maxSessionMs further down.
                    instance3.sessionStartTime = instance3.sessionStartTime + instance3.tickIntervalMs
                    val gamePackage3 = instance3.gamePackage
                    // Four counters grow together: per package, per day, per day plus package (the
                    // date and package joined without a separator) and one for all time. Only the
                    // per-package one is reset, when the session is reported.
                    val todayLaunchDuration = instance3.kvStore.getAnalyticKV().mmkv.getLong("key_play_time_last_duration_$gamePackage3", 0L)
                    instance3.kvStore.getAnalyticKV().mmkv.putLong("key_play_time_last_duration_$gamePackage3", todayLaunchDuration + tickIntervalMs)

                    // The day key uses the current local date formatted as yyyy-MM-dd, so the
                    // daily counters change at local midnight.
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                    val today = simpleDateFormat.format(Date(System.currentTimeMillis()))
                    val todayGameTime = instance3.kvStore.getAnalyticKV().mmkv.getLong("key_play_time_last_duration_$today", 0L)
                    instance3.kvStore.getAnalyticKV().mmkv.putLong("key_play_time_last_duration_$today", todayGameTime + tickIntervalMs)

                    val todayGameTimeGame = instance3.kvStore.getAnalyticKV().mmkv.getLong("key_play_time_last_duration_$today$gamePackage3", 0L)
                    instance3.kvStore.getAnalyticKV().mmkv.putLong("key_play_time_last_duration_$today$gamePackage3", todayGameTimeGame + tickIntervalMs)
                    val allGameTime = instance3.kvStore.getAnalyticKV().mmkv.getLong("key_play_time_all_duration_", 0L)
                    instance3.kvStore.getAnalyticKV().mmkv.putLong("key_play_time_all_duration_", allGameTime + tickIntervalMs)
                    val gameId = instance3.gameId
                    // Koin must already be started; otherwise this throws out of handleMessage
                    // before the tick is rescheduled, which ends the tick loop.
                    val koinApplication = GlobalContext.getOrNull() ?: throw IllegalStateException("KoinApplication has not been started")
                    val applicationContext: Context = koinApplication.get<Context>()
                    // Passes only this tick's interval, so the host cache is updated one tick at a
                    // time.
                    HostDataProvider.getScope().launch {
                        HostDataProvider.updatePlayedTimeCache(applicationContext, gamePackage3, gameId, tickIntervalMs)
                    }
                }
                // Reports the session when play stops or the session reaches maxSessionMs, and
                // only if it has time in it; the duration is read before the counter and the
                // stored per-package value are cleared.
                if ((!z || instance3.sessionStartTime >= instance3.maxSessionMs) && instance3.sessionStartTime > 0) {
                    val gamePackage4 = instance3.gamePackage
                    val currentGameTime3 = instance3.kvStore.getAnalyticKV().mmkv.getLong("key_play_time_last_duration_$gamePackage4", 0L)
                    instance3.sessionStartTime = 0
                    instance3.kvStore.getAnalyticKV().mmkv.putLong("key_play_time_last_duration_${instance3.gamePackage}", 0L)
                    Logger.logger.log("sendGametimeAnalys isAppResume:$z")
                    // Missing beans become empty ResIdBean objects, and the null ids below fall
                    // back to "0" and null extras to "", so the event always has these params.
                    val resIdBeanLaunch = instance3.kvStore.getAnalyticKV().getLaunchResIdBean(instance3.gamePackage) ?: ResIdBean()
                    val resIdBeanDownload = instance3.kvStore.getAnalyticKV().getDownloadResIdBean(instance3.gamePackage) ?: ResIdBean()
                    if (BuildConfig.LOG_DEBUG) {
                        Logger.logger.log("sendGametimeAnalys ${instance3.gamePackage} launchResIdBean:${GsonUtils.gson.toJson(resIdBeanLaunch)}")
                    }
                    val safeGameId = resIdBeanLaunch.getGameId() ?: "0"
                    val safeReqId = resIdBeanLaunch.getReqId() ?: "0"
                    val safeParamExtra = resIdBeanLaunch.getParamExtra() ?: ""
                    val safeGameType = resIdBeanLaunch.getResType() ?: ""
                    val cacheKey = "key_is_first_${instance3.gamePackage}"
                    // Read with a default of true and then set to false, so only the first report
                    // for each package says isfirstplay yes.
                    val isFirst = instance3.kvStore.getAnalyticKV().analyticsGameMmkv.getBoolean(cacheKey, true)
                    instance3.kvStore.getAnalyticKV().analyticsGameMmkv.putBoolean("key_is_first_${instance3.gamePackage}", false)
                    val launchType = instance3.kvStore.getAnalyticKV().getLaunchRecordType(instance3.gamePackage)
                    val params = mapOf(
                        Pair("gameid", safeGameId),
                        Pair("packagename", instance3.gamePackage),
                        Pair("appname", instance3.launchSource),
                        Pair("playtime", currentGameTime3),
                        Pair("launchtype", launchType),
                        Pair("isfirstplay", if (isFirst) "yes" else "no"),
                        Pair("show_categoryid", resIdBeanLaunch.getCategoryID()),
                        Pair("download_categoryid", resIdBeanDownload.getCategoryID()),
                        Pair("reqid", safeReqId),
                        Pair("show_paramextra", safeParamExtra),
                        Pair("show_param1", resIdBeanLaunch.getParam1()),
                        Pair("show_param2", resIdBeanLaunch.getParam2()),
                        Pair("game_type", safeGameType)
                    )
                    val eventWrapper = Pandora2.createEventRecord(AssistEvents.gameTimeEvent)
                    // The params map is added only when the event already has a params object; the
                    // event is sent either way.
                    eventWrapper.event.params?.put(params)
                    eventWrapper.send()
                    // Only a report triggered by play stopping registers ParamsCacheSetter for the
                    // ad-close event; a report caused by hitting maxSessionMs does not.
                    if (!z) {
                        Pandora2.manager.addParamsCacheSetter(AssistEvents.adCloseEvent, ParamsCacheSetter)
                    }
                }
                // Every timer message that gets this far posts exactly one next tick, whether or
                // not this tick counted.
                instance3.handler.sendEmptyMessageDelayed(timerWhat, tickIntervalMs)
                return true
            }
            3 -> {
                val instance4 = target as RealNameLifecycle
                // What 4 clears flexibleOverride and what 6 sets it, each followed by a single
                // dialog check; what 5 rechecks status every 3000 ms. All of them return false.
                if (msg.what == 4) {
                    Logger.logger.log("Handler WHAT_NO_TIME")
                    instance4.flexibleOverride = false
                    instance4.maybeShowRealNameDialog()
                    return false
                } else if (msg.what == 5) {
                    Logger.logger.log("Handler WHAT_CYCLE_CHECK")
                    instance4.checkRealNameStatus(false)
                    instance4.maybeShowRealNameDialog()
                    instance4.handler.removeMessages(5)
                    instance4.handler.sendEmptyMessageDelayed(5, 3000)
                    return false
                } else if (msg.what != 6) {
                    return false
                } else {
                    Logger.logger.log("Handler WHAT_FLEXIBLE")
                    instance4.flexibleOverride = true
                    instance4.maybeShowRealNameDialog()
                    return false
                }
            }
            else -> {
                val instance5 = target as ActivityFloatManager
                if (msg.what != 1) {
                    return false
                }

                // 没有悬浮球、窗口或可用的Activity时跳过本轮检查
                val views = instance5.getHolder().views
                // The activity test is true when currentActivity is null or finishing; in any of
                // these cases the whole round is skipped and retried after 1000 ms.
                if (views.isEmpty() || instance5.globalViews.orEmpty().isEmpty() ||
                    instance5.currentActivity?.isFinishing() != false
                ) {
                    instance5.handler.removeMessages(1)
                    instance5.handler.sendEmptyMessageDelayed(1, 1000)
                    return true
                }

                // The index of each float view is passed to createParams, so the view's position
                // in the holder's list decides its parameters.
                for ((i, view) in views.withIndex()) {
                    if (!instance5.globalViews.orEmpty().contains(view)) {
                        // 快速路径：新悬浮球直接添加
                        runCatching {
                            // The earlier check ensured currentActivity was non-null; a failed
                            // addView is dropped and the view is tried again next round, since it
                            // is still not among globalViews.
                            val createParams = instance5.getHolder().createParams(i, instance5.currentActivity!!)
                            instance5.getCurrentWindowManager().addView(view, createParams)
                        }
                    } else {
                        // 查找最上层 DecorView 的窗口参数，后续复用
                        var layoutParams: WindowManager.LayoutParams? = null
                        // Takes the parameters of the topmost DecorView window that has
                        // WindowManager.LayoutParams; layoutParams stays null when there is none.
                        if (instance5.globalViews.orEmpty().isNotEmpty()) {
                            for (i2 in instance5.globalViews.orEmpty().lastIndex downTo 0) {
                                val globalView = instance5.globalViews.orEmpty()[i2]
                                if (globalView.javaClass.simpleName == "DecorView") {
                                    val candidateParams =
                                        globalView.getLayoutParams() as? WindowManager.LayoutParams
                                    if (candidateParams != null) {
                                        layoutParams = candidateParams
                                        break
                                    }
                                }
                            }
                        }

                        // 获取 FloatLayoutParams
                        val layoutParams2 = (view.getLayoutParams() as? FloatWindowHolder.FloatLayoutParams)
                            ?: instance5.getHolder()
                                .createParams(i, instance5.currentActivity!!)

                        var covered = false
                        if (instance5.globalViews.orEmpty().isNotEmpty()) {
                            val lastView = instance5.globalViews.orEmpty().last()
                            // If the topmost window is itself a float view, nothing can be above
                            // this one, so covered stays false.
                            if (!views.contains(lastView)) {

                                // 获取悬浮球在屏幕上的位置
                                val tempLocation = instance5.location
                                // The location array is shared, and the next window's position
                                // overwrites it further down, so the float view's bounds are
                                // copied into locals first.
                                view.getLocationOnScreen(tempLocation)
                                val floatLeft = tempLocation[0]
                                val floatTop = tempLocation[1]
                                val floatRight = floatLeft + view.getWidth()
                                val floatBottom = floatTop + view.getHeight()

                                // 从最上层窗口向下检查，遇到悬浮球自身的窗口即停止
                                for (i3 in instance5.globalViews.orEmpty().lastIndex downTo 0) {
                                    val currentView = instance5.globalViews.orEmpty()[i3]
                                    if (views.contains(currentView)) {
                                        break
                                    }
                                    // DecorView 一律视为遮挡
                                    if (currentView.javaClass.simpleName != "DecorView") {
                                        // 检查是否为 Toast，Toast 不算遮挡
                                        val title = (currentView.getLayoutParams() as? WindowManager.LayoutParams)
                                            ?.getTitle()
                                        // The title must contain "toast", ignoring case, so
                                        // "Toast" matches, while a null title (which becomes
                                        // "null") and an empty title do not. A match ends
                                        // the scan with covered still false, so windows below it
                                        // are never checked.
                                        if (title.toString().contains("toast", true)) {
                                            break
                                        }

                                        // 检查是否为被忽略的类
                                        if (currentView.javaClass == IgnoredViewClass.ignoredViewClass) {
                                            continue
                                        }

                                        // 检查位置重叠
                                        currentView.getLocationOnScreen(tempLocation)
                                        val curLeft = tempLocation[0]
                                        val curTop = tempLocation[1]
                                        val curRight = curLeft + currentView.getWidth()
                                        val curBottom = curTop + currentView.getHeight()

                                        // 矩形相交检测
                                        if (!(floatRight > curLeft && curRight > floatLeft &&
                                                floatBottom > curTop && curBottom > floatTop)
                                        ) {
                                            continue
                                        }
                                    }
                                    // Reached for a DecorView above the float view or for any
                                    // other window whose rectangle overlaps it.
                                    covered = true
                                    break
                                }
                            }
                        }
                        if (covered) {
                            // 移除后重新添加，使悬浮球回到最上层
                            Logger.logger.log("isFloatBallCovered")
                            runCatching {
                                // Removing and adding the view again puts it above the covering
                                // window; the cutout sync in between updates layoutParams2 and its
                                // result is not used on this path.
                                instance5.getCurrentWindowManager().removeViewImmediate(view)
                            }

                            // 更新参数
                            ActivityFloatManager.Companion.syncCutoutMode(
                                layoutParams,
                                layoutParams2
                            )

                            // 添加到最前面
                            runCatching {
                                instance5.getCurrentWindowManager().addView(view, layoutParams2)
                            }
                        } else if (ActivityFloatManager.Companion.syncCutoutMode(
                                layoutParams,
                                layoutParams2
                            )
                        ) {
                            Logger.logger.log("checkLayoutInDisplayCutoutMode")
                            runCatching {
                                instance5.getCurrentWindowManager()
                                    .updateViewLayout(view, layoutParams2)
                            }
                        }
                    }
                }
                // Every round that gets past the first check ends here and rechecks after 1000 ms,
                // and removing pending 1s first keeps just one scheduled.
                instance5.handler.removeMessages(1)
                instance5.handler.sendEmptyMessageDelayed(1, 1000)
                return true
            }
        }
    }
}
