/*
 * Reports each application and activity lifecycle event to StateReporter with the game package,
 * game id, process name and a fixed event label. Application-level events pass null in place of an
 * activity, and activity events pass the activity itself.
 */
package activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import assist.StateReporter

internal class VirtualAppLifecycle(
    metaApp: Application,
    virtualApp: Application,
) : ActivityLifecycleBase() {
    /**
     * The before and after creation reports bracket the application's own creation; both pass null
     * because they concern the application rather than an activity.
     */
    override fun onBeforeApplicationCreated(application: Application) {
        StateReporter.report(gamePackage, gameId, processName, "APP_CREATED_BEFORE", null)
    }

    override fun onApplicationCreated(application: Application) {
        StateReporter.report(gamePackage, gameId, processName, "APP_CREATED_AFTER", null)
    }

    override fun onActivityStarted(activity: Activity) {
        StateReporter.report(gamePackage, gameId, processName, "ACTIVITY_STARTED", activity)
    }

    override fun onActivityStopped(activity: Activity) {
        StateReporter.report(gamePackage, gameId, processName, "ACTIVITY_STOPPED", activity)
    }

    override fun onActivityResumed(activity: Activity) {
        StateReporter.report(gamePackage, gameId, processName, "ACTIVITY_RESUMED", activity)
    }

    override fun onActivityPaused(activity: Activity) {
        StateReporter.report(gamePackage, gameId, processName, "ACTIVITY_PAUSED", activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        StateReporter.report(gamePackage, gameId, processName, "ACTIVITY_DESTROYED", activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        StateReporter.report(gamePackage, gameId, processName, "ACTIVITY_CREATED", activity)
    }
}
