// Stand-in for the virtual-app engine's VirtualCore (outside program): keeps the application creator
// the app installs, tells the process type from the process name, and creates a launched game's
// Application through that creator, driving the returned lifecycle callbacks with the app events and
// the lifecycle of the game's activities.
package app.core

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import brilaria.delegate.KernelHolder
import com.meta.p4n.tags.enums.initialize.ProcessType

object VirtualCore {
    @JvmStatic
    var applicationCreator: ((Application, Application) -> Any)? = null

    /** A game's Application as the engine builds it: the host's context under the game's package name. */
    class GameApplication(base: Context, private val pkg: String) : Application() {
        init {
            attachBaseContext(base)
        }

        override fun getPackageName() = pkg
    }

    private fun host(): Application =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application

    @JvmStatic
    fun getProcessType(): ProcessType {
        val host = host()
        val name = Application.getProcessName() ?: host.packageName
        return when {
            name == host.packageName -> ProcessType.H
            name.matches(Regex(".*:p\\d+")) -> ProcessType.P
            name.endsWith(":x") -> ProcessType.X
            name.endsWith(":m") -> ProcessType.M
            name.endsWith(":auto_test") -> ProcessType.AUTO
            else -> ProcessType.O
        }
    }

    /** In a game process: creates the game's Application through the app's creator. */
    @JvmStatic
    fun initPluginProcess() {
        val host = host()
        startGame(host, Intent(Intent.ACTION_MAIN).setPackage(host.packageName))
    }

    /** The started games' callbacks by package: each game activity's events go to its game's. */
    private val games = HashMap<String, KernelHolder.LifecycleCallbacks>()
    private var routed: Application? = null

    /**
     * Runs a game start the way the engine reports it to the app: application before-created and
     * created, then the start of its launch activity and the launch broadcast. The activity the
     * launch intent starts reports its lifecycle through ActivityRouter.
     */
    internal fun startGame(host: Application, intent: Intent) {
        val pkg = intent.`package` ?: intent.component?.packageName ?: return
        val game = GameApplication(host, pkg)
        val callbacks = applicationCreator?.invoke(host, game) as? KernelHolder.LifecycleCallbacks ?: return
        callbacks.onAppStateChanged(game, KernelHolder.LifecycleEvent.BEFORE_CREATED)
        callbacks.onAppStateChanged(game, KernelHolder.LifecycleEvent.CREATED)
        synchronized(games) {
            games[pkg] = callbacks
            if (routed !== host) host.registerActivityLifecycleCallbacks(ActivityRouter)
            routed = host
        }
        host.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        callbacks.dispatchBroadcast(intent.action ?: Intent.ACTION_MAIN, ComponentName(pkg, pkg + ".Launcher"), intent.extras)
    }

    /** Hands the lifecycle of an activity started for a game (its intent names the game's package) to that game's callbacks. */
    private object ActivityRouter : Application.ActivityLifecycleCallbacks {
        private fun of(activity: Activity) = synchronized(games) { games[activity.intent?.`package`] }

        override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
            of(activity)?.dispatchPreEvent(activity, KernelHolder.LifecycleStage.CREATE)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            of(activity)?.dispatchActivityEventWithState(activity, KernelHolder.LifecycleStage.CREATE, savedInstanceState)
        }

        override fun onActivityStarted(activity: Activity) {
            of(activity)?.dispatchActivityEventWithState(activity, KernelHolder.LifecycleStage.START, null)
        }

        override fun onActivityResumed(activity: Activity) {
            of(activity)?.dispatchActivityEventWithState(activity, KernelHolder.LifecycleStage.RESUME, null)
        }

        override fun onActivityPaused(activity: Activity) {
            of(activity)?.dispatchActivityEventWithState(activity, KernelHolder.LifecycleStage.PAUSE, null)
        }

        override fun onActivityStopped(activity: Activity) {
            of(activity)?.dispatchActivityEventWithState(activity, KernelHolder.LifecycleStage.STOP, null)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            of(activity)?.dispatchActivityEventWithState(activity, KernelHolder.LifecycleStage.SAVE_INSTANCE_STATE, outState)
        }

        override fun onActivityDestroyed(activity: Activity) {
            of(activity)?.dispatchActivityEventWithState(activity, KernelHolder.LifecycleStage.DESTROY, null)
        }
    }
}
