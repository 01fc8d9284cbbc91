// Stand-in for the virtual-app engine's VirtualCore (outside program): keeps the application creator
// the app installs, tells the process type from the process name, and creates a launched game's
// Application through that creator, driving the returned lifecycle callbacks.
package app.core

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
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

    /**
     * Runs a game start the way the engine reports it to the app: application before-created and
     * created, then its launch activity created, started and resumed, and the launch broadcast.
     */
    internal fun startGame(host: Application, intent: Intent) {
        val pkg = intent.`package` ?: intent.component?.packageName ?: return
        val game = GameApplication(host, pkg)
        val callbacks = applicationCreator?.invoke(host, game) as? KernelHolder.LifecycleCallbacks ?: return
        callbacks.onAppStateChanged(game, KernelHolder.LifecycleEvent.BEFORE_CREATED)
        callbacks.onAppStateChanged(game, KernelHolder.LifecycleEvent.CREATED)
        val activity = Activity()
        callbacks.dispatchPreEvent(activity, KernelHolder.LifecycleStage.CREATE)
        callbacks.dispatchActivityEventWithState(activity, KernelHolder.LifecycleStage.CREATE, null)
        callbacks.dispatchActivityEventWithState(activity, KernelHolder.LifecycleStage.START, null)
        callbacks.dispatchActivityEventWithState(activity, KernelHolder.LifecycleStage.RESUME, null)
        callbacks.dispatchBroadcast(intent.action ?: Intent.ACTION_MAIN, ComponentName(pkg, pkg + ".Launcher"), intent.extras)
    }
}
