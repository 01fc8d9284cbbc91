/*
 * Keeps the holder's overlay views attached to whichever activity is in the foreground by removing
 * them and re-adding them through that activity's WindowManager. onApplicationCreated must run
 * first: it builds the views once and creates the main-thread handler that refreshViews and
 * PreDrawTask both use. When an activity resumes and differs from the current one, the views move
 * to it at once, unless a PreDrawTask is queued for that activity. In that case the task performs
 * the refresh later. onActivityStarted cancels a task that has not run yet.
 */
package app.floatball

import activity.ActivityLifecycleBase
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import api.monitor.MessageDispatcher
import app.net.Logger

@SuppressLint("SoonBlockedPrivateApi")
internal abstract class ActivityFloatManager : ActivityLifecycleBase() {

    /**
     * Set from the activity last passed to refreshViews; null until the first refresh, so
     * getCurrentWindowManager throws before then.
     */
    var windowManager: WindowManager? = null
    /**
     * Activities with a queued PreDrawTask; an entry leaves when its task runs or when
     * onActivityStarted cancels it.
     */
    private val holders = HashMap<Activity, PreDrawTask>()
    var currentActivity: Activity? = null
    /**
     * Only filled for GameFloatManager; it becomes an empty list if any reflective step fails.
     */
    var globalViews: List<View>? = null
    lateinit var handler: Handler
    val location = IntArray(2)

    abstract fun getHolder(): FloatWindowHolder

    final override fun onApplicationCreated(application: Application) {
        // Views are created exactly once per manager, after prepare, so the list starts with one
        // view that every later refresh reuses.
        val holder = getHolder()
        holder.prepare()
        holder.views.add(holder.createView())

        handler = Handler(Looper.getMainLooper(), MessageDispatcher(4, this))
        if (this is GameFloatManager) {
            // Views currently attached through WindowManagerGlobal
            globalViews = runCatching {
                val clazz = Class.forName("android.view.WindowManagerGlobal")
                val mViewField = clazz.getDeclaredField("mViews")
                val mWindowManagerField = clazz.getDeclaredField("sDefaultWindowManager")
                mViewField.isAccessible = true
                mWindowManagerField.isAccessible = true
                // The singleton field stays null until something first asks for the instance, which a game's
                // Application can precede: then getInstance makes it, so the list read is the one windows join.
                val windowManager = mWindowManagerField.get(null) ?: clazz.getMethod("getInstance").invoke(null)
                // Field.get hands back the framework's own list object, so later window additions
                // show up in globalViews.
                mViewField.get(windowManager) as ArrayList<View>
            }.getOrElse {
                ArrayList()
            }
        }
    }

    final override fun onActivityResumed(activity: Activity) {
        val old = currentActivity
        // Resuming the same activity again leaves the windows untouched.
        if (old == null || old != activity) {
            Logger.log(
                "onWindowActivityChanged old:%s, cur:%s",
                currentActivity, activity
            )
            currentActivity = activity
            // A queued task will refresh on its own once it sees this activity as current, so
            // refreshing here as well would add the views twice.
            if (!holders.containsKey(activity)) {
                refreshViews(activity)
            }
        }
    }

    override fun onActivityPreDestroyed(activity: Activity) {
        Logger.log("onActivityCreated act:%s", activity)
        // The task is posted at construction, so the refresh runs on the next main-loop turn
        // rather than inside this callback.
        holders[activity] = PreDrawTask(activity) {
            holders.remove(activity)
            if (currentActivity == activity) {
                refreshViews(activity)
            }
        }
    }

    /**
     * Posts itself from init, so it must only be built after handler is assigned.
     */
    internal inner class PreDrawTask(
        private val activity: Activity,
        private val callback: (Activity) -> Unit
    ) : Runnable {

        var done = false

        init {
            Logger.log("onPreDraw add act:%s", activity)
            handler.post(this)
        }

        override fun run() {
            Logger.log("onPreDraw act:%s", activity)
            callback(activity)
            Logger.log("onPreDraw remove 2")
            // Clears any duplicate posting of this same runnable; done then stops
            // onActivityStarted from cancelling it.
            handler.removeCallbacks(this)
            done = true
        }
    }

    /**
     * Returning true keeps the views on their previous window for this activity.
     */
    open fun shouldSkip(activity: Activity): Boolean {
        return false
    }

    fun refreshViews(activity: Activity) {
        if (shouldSkip(activity)) {
            // Dropping message 1 stops the one-second follow-up from running for a skipped
            // activity.
            handler.removeMessages(1)
            return
        }

        windowManager = activity.windowManager
        val holder = getHolder()
        val manager = getCurrentWindowManager()
        // The index i is passed to createParams, which builds fresh params each time so cutout
        // mode follows the new activity.
        for ((i, view) in holder.views.withIndex()) {
            runCatching {
                // The removal fails harmlessly when the view is not attached yet, so the add still
                // follows.
                manager.removeViewImmediate(view)
            }
            val params = holder.createParams(i, activity)
            runCatching {
                manager.addView(view, params)
            }
        }
        if (this is GameFloatManager) {
            handler.removeMessages(1)
            handler.sendEmptyMessageDelayed(1, 1000)
        }
    }

    /**
     * Throws if no refresh has run yet; the callers here wrap it in runCatching or check
     * windowManager first.
     */
    fun getCurrentWindowManager(): WindowManager {
        return windowManager!!
    }

    /**
     * If removeView throws, the block stops before the list update, so the view stays in
     * holder.views.
     */
    fun removeView2(view: View?) {
        runCatching {
            val manager: WindowManager = getCurrentWindowManager()
            manager.removeView(view)
            val holder = getHolder()
            holder.views.remove(view)
        }
    }

    final override fun onActivityStarted(activity: Activity) {
        holders.remove(activity)?.let {
            if (!it.done) {
                Logger.log("destroy remove 1")
                handler.removeCallbacks(it)
                it.done = true
            }
        }
    }

    companion object {
        @JvmStatic
        fun syncCutoutMode(
            targetParams: WindowManager.LayoutParams?,
            windowLayoutParams: FloatWindowHolder.FloatLayoutParams
        ): Boolean {
            targetParams ?: return false
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                targetParams.layoutInDisplayCutoutMode != windowLayoutParams.layoutInDisplayCutoutMode) {
                windowLayoutParams.layoutInDisplayCutoutMode = targetParams.layoutInDisplayCutoutMode
                true
            } else {
                false
            }
        }
    }
}
