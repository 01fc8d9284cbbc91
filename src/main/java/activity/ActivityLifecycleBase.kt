/*
 * Serves as an open base for lifecycle observers. It holds the game package, process name, game id
 * and launch source, and tracks the current started and resumed activity in private state flows.
 * Every activity, application and service hook is empty, so subclasses override only the ones they
 * need. It also acts as a ViewModelStoreOwner whose store must be assigned to _viewModelStore
 * before any ViewModel is requested.
 */
package activity

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.os.Bundle
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlinx.coroutines.flow.MutableStateFlow
import brilaria.delegate.KernelHolder

open class ActivityLifecycleBase : ViewModelStoreOwner {
    /**
     * Nothing in this class assigns it; getViewModelStore throws while it is still null.
     */
    var _viewModelStore: ViewModelStore? = null

    //游戏包名
    var gamePackage = ""
    var processName = ""
    var gameId = -1L
    var launchSource = "unknown"
    private val startedActivityState: MutableStateFlow<Activity?> = MutableStateFlow(null)
    /**
     * Only the setters write these. The dispatcher stores each resumed or started activity and sets
     * it back to null when that activity pauses, starts again or is destroyed.
     */
    private val resumedActivityState: MutableStateFlow<Activity?> = MutableStateFlow(null)
    /**
     * Reads and writes go straight to the private flow's value; the flow itself is never exposed,
     * so callers only see the latest activity.
     */
    var startedActivity: Activity?
        get() = this.startedActivityState.value
        set(activity) {
            this.startedActivityState.value = activity
        }

    var resumedActivity: Activity?
        get() = this.resumedActivityState.value
        set(activity) {
            this.resumedActivityState.value = activity
        }

    /**
     * True only when processName equals gamePackage exactly, so both must be filled in before
     * subclasses that guard on this check can act.
     */
    fun isGameProcess(): Boolean {
        return gamePackage == processName
    }

    open fun onActivityPreCreated(activity: Activity, stage: KernelHolder.LifecycleStage) {}
    open fun onActivityPreDestroyed(activity: Activity) {}
    open fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    open fun onActivityStarted(activity: Activity) {}
    open fun onActivityPaused(activity: Activity) {}
    open fun onActivityResumed(activity: Activity) {}
    open fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}
    open fun onActivityStopped(activity: Activity) {}
    open fun onActivityDestroyed(activity: Activity) {}
    open fun onBeforeApplicationCreated(application: Application) {}
    open fun onApplicationPreInit(application: Application, event: KernelHolder.LifecycleEvent) {}
    open fun onApplicationCreated(application: Application) {}
    open fun onServiceAction(action: String, componentName: ComponentName, extras: Bundle?) {}

    /**
     * Fails fast instead of creating a store lazily, so any ViewModel request throws
     * IllegalStateException until _viewModelStore is set.
     */
    override fun getViewModelStore(): ViewModelStore {
        return if (_viewModelStore == null) {
            throw IllegalStateException("You can't request ViewModel before Application onCreate call.")
        } else {
            this._viewModelStore!!
        }
    }
}
