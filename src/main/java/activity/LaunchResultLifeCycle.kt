/*
 * Reports launch-time and game-play analytics events for the current game package when an activity
 * resumes. On application creation it reads a per-package first-play flag from key-value storage.
 * On resume, a stored launch start time above zero becomes a launch-time event and is then reset
 * to zero. Only after such a send does a coroutine wait five seconds, send a game-play event, bump
 * a play counter and clear the in-memory first-play flag.
 */
package activity

import android.app.Activity
import android.app.Application
import analytics.core.Pandora2
import com.meta.box.assist.function.analytics.resid.ResIdBean
import com.meta.box.assist.function.analytics.resid.ResIdUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import api.monitor.AssistEvents
import api.monitor.LaunchRecorder

class LaunchResultLifeCycle : ActivityLifecycleBase() {
    /**
     * Stays true until onApplicationCreated loads the stored per-package value.
     */
    private var isFirstPlay = true

    override fun onApplicationCreated(application: Application) {
        val gamePkg = application.packageName
        isFirstPlay = LaunchRecorder.service.getAnalyticKV().analyticsGameMmkv
            .getBoolean("key_is_first_$gamePkg", true)
    }

    override fun onActivityResumed(activity: Activity) {
        val analyticKV = LaunchRecorder.service.getAnalyticKV()
        var isFirstSend = false

        // Zero means no pending launch record; e.g. a start stored at 10000 ms and read at 12500
        // ms gives a launchTime of 2500.
        val startTime = analyticKV.mmkv.getLong("launch_record_time_$gamePackage", 0L)
        if (startTime > 0) {
            val duration = System.currentTimeMillis() - startTime
            // Resetting to zero makes later resumes skip this block until a new start time is
            // stored.
            analyticKV.mmkv.putLong("launch_record_time_$gamePackage", 0L)

            val launchType = analyticKV.getLaunchRecordType(gamePackage)
            val resIdBean = analyticKV.getLaunchResIdBean(gamePackage) ?: ResIdBean()
            val downloadResIdBean = analyticKV.getDownloadResIdBean(gamePackage) ?: ResIdBean()

            val meta = HashMap<String, Any>().apply {
                put("packageName", gamePackage)
                put("launchType", launchType)
                put("launchTime", duration)
                put("isFirstPlay", if (isFirstPlay) "yes" else "no")
                val m1 =
                    ResIdUtils.buildAnalyticsParams(downloadResIdBean, true)
                // Download parameters go in first, so launch parameters from m2 overwrite any key
                // with the same name.
                putAll(m1 as Map<String, Any>)
                val m2 = ResIdUtils.buildAnalyticsParams(resIdBean, false)
                putAll(m2 as Map<String, Any>)
            }

            Pandora2.createEventRecord(AssistEvents.LAUNCH_TIME)
                .addParams(meta)
                .send()
            isFirstSend = true
        }

        // Game-play reporting only follows a resume that has just sent the launch-time event.
        if (isFirstSend.not()) return

        GlobalScope.launch(Dispatchers.IO) {
            delay(5000L)

            // gamePackage and launchSource are read after the delay, so they reflect their values
            // at that moment.
            val gamePkgName = gamePackage
            val launchSource = launchSource

            val launchType =
                LaunchRecorder.service.getAnalyticKV().getLaunchRecordType(gamePkgName)
            val resIdBean =
                LaunchRecorder.service.getAnalyticKV().getLaunchResIdBean(gamePkgName)
                    ?: ResIdBean()
            val downloadResIdBean =
                LaunchRecorder.service.getAnalyticKV().getDownloadResIdBean(gamePkgName)
                    ?: ResIdBean()

            val meta = HashMap<String, Any>().apply {
                put("packageName", gamePkgName)
                put("launchType", launchType)
                put("isFirstPlay", if (isFirstPlay) "yes" else "no")
                put("appName", launchSource)
                val m1 =
                    ResIdUtils.buildAnalyticsParams(downloadResIdBean, true)
                putAll(m1 as Map<String, Any>)
                val m2 = ResIdUtils.buildAnalyticsParams(resIdBean, false)
                putAll(m2 as Map<String, Any>)
            }

            Pandora2.createEventRecord(AssistEvents.GAME_PLAY)
                .addParams(meta)
                .send()

            val kv = LaunchRecorder.service.getAnalyticKV().mmkv
            // The counter starts from 0 when absent and is read and written as two separate calls.
            kv.putLong("kv_play_game_count_", kv.getLong("kv_play_game_count_", 0L) + 1L)
            // Only the in-memory flag changes here; this class never writes the stored
            // key_is_first value.
            isFirstPlay = false
        }
    }
}
