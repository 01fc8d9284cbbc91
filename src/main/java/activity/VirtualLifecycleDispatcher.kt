/*
 * Fans out activity, application and service-action callbacks to an ordered list of lifecycle
 * handlers, always iterating that list while holding a lock on it. The kernel entry points turn a
 * stage or event ordinal into one of the base-class callbacks, and each callback then calls every
 * handler in list order. Before forwarding, the dispatcher updates its own resumedActivity and
 * startedActivity and copies them onto each handler. It also copies the process name, game
 * package, game id, launch source and ViewModelStore, so handlers read shared context from their
 * own fields. Handlers only receive the game id and launch source once one of the two application
 * callbacks has run.
 */
package activity

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.os.Bundle
import androidx.lifecycle.ViewModelStore
import app.floatball.GameFloatManager
import app.floatball.QuitFloatManager
import app.net.Logger
import app.host.provider.HostDataProvider
import app.kvstore.KvStores
import app.meta.db.MetaAppDao
import app.runtime.WebViewSetup
import app.util2.ProcessUtil
import syleza.SyleZaLifecycle
import brilaria.delegate.KernelHolder.LifecycleCallbacks
import brilaria.delegate.KernelHolder.LifecycleEvent
import brilaria.delegate.KernelHolder.LifecycleStage
import org.koin.core.context.GlobalContext

class VirtualLifecycleDispatcher(
    virtualApp: Application,
    hostApplication: Application,
) : ActivityLifecycleBase(), LifecycleCallbacks {

    /**
     * Resolves KvStores from the Koin global context; as the lazy initializer below, the lookup
     * runs only on first use in the application callbacks, so Koin has to be started by then.
     */
    private object SettingsProvider : () -> KvStores {
        override fun invoke(): KvStores {
            return GlobalContext.get().get()
        }
    }

    private val settingsLazy = lazy(SettingsProvider)

    /**
     * Every callback walks this list front to back, so earlier handlers see each event before
     * later ones; the list is only changed in init, and every iteration holds
     * synchronized(handlers).
     */
    private val handlers = arrayListOf<ActivityLifecycleBase>(
        SimpleLifecycle(1),
        SimpleLifecycle(0),
        VirtualAppLifecycle(hostApplication, virtualApp),
        QuitFloatManager(hostApplication),
        GameTimeLifecycle(virtualApp),
        GameFloatManager(virtualApp, hostApplication),
        IntermodalLifecycle(hostApplication),
        LaunchResultLifeCycle(),
        SimpleLifecycle(2),
        RealNameLifecycle(hostApplication),
        WebViewSetup(),
        AssistLoginGuideLifecycle(hostApplication)
    )

    init {
        // This store is handed to every handler in onApplicationCreated; handlers do not receive
        // it in any other callback.
        this._viewModelStore = ViewModelStore()
        val accountData = HostDataProvider.getAccountData()
        // SyleZaLifecycle is appended after the fixed handlers, so when the account flag is set it
        // receives every event last.
        if (accountData.isHealGameOpen) {
            val midasGlobalComponent = GlobalContext.get().get<MetaAppDao>()
            handlers.add(
                SyleZaLifecycle(
                    hostApplication,
                    midasGlobalComponent
                )
            )
        }
    }

    /**
     * Passing isStateType false makes stage ordinal 1 go to onActivityPreDestroyed instead of
     * onActivityCreated, with no saved state.
     */
    override fun dispatchPreEvent(
        activity: Activity,
        type: LifecycleStage,
    ) {
        dispatchActivityEvent(
            activity,
            type,
            null,
            false,
        )
    }

    /**
     * Broadcasts reach handlers through the same path as service actions.
     */
    override fun dispatchBroadcast(
        action: String,
        name: ComponentName,
        extras: Bundle?,
    ) {
        onServiceAction(action, name, extras)
    }

    /**
     * Passing isStateType true makes stage ordinal 1 go to onActivityCreated with the given
     * bundle.
     */
    override fun dispatchActivityEventWithState(
        activity: Activity,
        type: LifecycleStage,
        savedInstanceState: Bundle?,
    ) {
        dispatchActivityEvent(activity, type, savedInstanceState, true)
    }

    override fun onReset() {
    }

    /**
     * Every state first goes to onApplicationPreInit; ordinal 1 then also triggers
     * onApplicationCreated, ordinal 2 triggers onBeforeApplicationCreated, and any other ordinal
     * stops after pre-init.
     */
    override fun onAppStateChanged(application: Application, state: LifecycleEvent) {
        onApplicationPreInit(application, state)
        when (state.ordinal) {
            1 -> {
                onApplicationCreated(application)
            }

            2 -> {
                onBeforeApplicationCreated(application)
            }
        }
    }

    /**
     * This receives every stage, because dispatchActivityEvent calls it before the stage-specific
     * callback.
     */
    override fun onActivityPreCreated(activity: Activity, activityEvent: LifecycleStage) {
        synchronized(handlers) {
            handlers.forEach {
                it.onActivityPreCreated(activity, activityEvent)
            }
        }
    }

    /**
     * The dispatcher and each handler get startedActivity set to this activity before the
     * handler's own callback runs; the log line holds the class and the task id.
     */
    override fun onActivityPreDestroyed(activity: Activity) {
        val findActivity = activity.javaClass.toString() + "(" + activity.taskId + ")"
        Logger.log("VirtualLifecycleRegistry activity:$findActivity")
        startedActivity = activity
        synchronized(handlers) {
            handlers.forEach { handler -> handler.startedActivity = activity;handler.onActivityPreDestroyed(activity) }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        synchronized(handlers) {
            handlers.forEach { it.onActivityCreated(activity, savedInstanceState) }
        }
    }

    /**
     * If this activity is the current resumed or started activity, both references are cleared, on
     * the dispatcher and on each handler, before that handler is called.
     */
    override fun onActivityStarted(activity: Activity) {
        if (resumedActivity == activity) resumedActivity = null
        if (startedActivity == activity) startedActivity = null
        synchronized(handlers) {
            handlers.forEach {
                if (it.resumedActivity == activity) it.resumedActivity = null
                if (it.startedActivity == activity) it.startedActivity = null
                it.onActivityStarted(activity)
            }
        }
    }

    /**
     * Only resumedActivity is cleared on pause; startedActivity keeps pointing at the paused
     * activity.
     */
    override fun onActivityPaused(activity: Activity) {
        if (resumedActivity == activity) {
            resumedActivity = null
        }
        synchronized(handlers) {
            handlers.forEach {
                if (it.resumedActivity == activity) it.resumedActivity = null
                it.onActivityPaused(activity)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Resume sets both references, so a resumed activity is also treated as the started one
        // until it is started again or pre-destroyed.
        resumedActivity = activity
        startedActivity = activity
        synchronized(handlers) {
            handlers.forEach {
                if (it.startedActivity != activity) it.startedActivity = activity
                it.resumedActivity = activity
                it.onActivityResumed(activity)
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle?) {
        synchronized(handlers) {
            for (handler in handlers) {
                handler.onActivitySaveInstanceState(activity, bundle)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        synchronized(handlers) {
            for (handler in handlers) {
                handler.onActivityStopped(activity)
            }
        }
    }

    /**
     * Only resumedActivity is cleared here; a startedActivity that still points at the destroyed
     * activity is left as it is.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (resumedActivity == activity) resumedActivity = null
        synchronized(handlers) {
            for (handler in handlers) {
                if (handler.resumedActivity == activity) handler.resumedActivity = null
                handler.onActivityDestroyed(activity)
            }
        }
    }

    override fun onBeforeApplicationCreated(application: Application) {
        // Falls back to the package name when ProcessUtil returns null.
        val processName = ProcessUtil.getCurrentProcessName(application) ?: application.packageName
        if (this.processName != processName) {
            this.processName = processName
        }
        this.gamePackage = application.packageName
        val gamePackageName = gamePackage
        // For package "com.x" the key is "key_prefix_game_pkg_to_id_com.x"; a missing key yields
        // -1.
        gameId = settingsLazy.value.getGameStore().getMmkv().getLong("key_prefix_game_pkg_to_id_$gamePackageName", -1L)
        // The default and the elvis operator both leave "unknown" when the stored string is absent
        // or null.
        launchSource =
            settingsLazy.value.getGameStore().getMmkv().getString("key_prefix_game_name_to_pkg_$gamePackageName", "unknown") ?: "unknown"
        // Each handler's fields are set before its own callback, so a handler reads the new values
        // during the call; handlers do not receive the ViewModelStore here.
        synchronized(handlers) {
            for (handler in handlers) {
                handler.processName = processName
                handler.gamePackage = application.packageName
                handler.gameId = gameId
                handler.launchSource = launchSource
                handler.onBeforeApplicationCreated(application)
            }
        }
    }

    override fun onApplicationPreInit(application: Application, state: LifecycleEvent) {
        synchronized(handlers) {
            handlers.forEach {
                it.onApplicationPreInit(application, state)
            }
        }
    }

    /**
     * Repeats the context lookup from onBeforeApplicationCreated and also gives each handler the
     * shared ViewModelStore.
     */
    override fun onApplicationCreated(application: Application) {
        val processName = ProcessUtil.getCurrentProcessName(application) ?: application.packageName
        if (this.processName != processName) {
            this.processName = processName
        }
        this.gamePackage = application.packageName
        val gamePackageName = gamePackage
        gameId = settingsLazy.value.getGameStore().getMmkv().getLong("key_prefix_game_pkg_to_id_$gamePackageName", -1L)
        launchSource =
            settingsLazy.value.getGameStore().getMmkv().getString("key_prefix_game_name_to_pkg_$gamePackageName", "unknown") ?: "unknown"
        synchronized(handlers) {
            for (handler in handlers) {
                handler._viewModelStore = viewModelStore
                handler.processName = processName
                handler.gamePackage = gamePackage
                handler.gameId = gameId
                handler.launchSource = launchSource
                handler.onApplicationCreated(application)
            }
        }
    }

    override fun onServiceAction(action: String, name: ComponentName, bundle: Bundle?) {
        synchronized(handlers) {
            handlers.forEach {
                it.onServiceAction(action, name, bundle)
            }
        }
    }

    /**
     * onActivityPreCreated always runs first; for example, ordinal 4 triggers pre-created and then
     * resumed, while ordinal 0 or any ordinal above 7 triggers only pre-created.
     */
    fun dispatchActivityEvent(
        activity: Activity,
        type: LifecycleStage,
        savedInstanceState: Bundle?,
        isStateType: Boolean,
    ) {
        onActivityPreCreated(activity, type)
        when (type.ordinal) {
            1 -> if (isStateType) {
                onActivityCreated(activity, savedInstanceState)
            } else {
                onActivityPreDestroyed(activity)
            }

            2 -> onActivityStopped(activity)
            3 -> onActivityDestroyed(activity)
            4 -> onActivityResumed(activity)
            5 -> onActivityPaused(activity)
            6 -> onActivityStarted(activity)
            7 -> onActivitySaveInstanceState(activity, savedInstanceState)
        }
    }

}
