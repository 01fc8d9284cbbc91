/*
 * Turns each activity lifecycle event except saving instance state into a state label for
 * LifecycleLogger.log. It also attaches the logger's single shared fragmentCallbacks object to
 * each FragmentActivity for as long as that activity exists. The LifecycleLogger constructor
 * creates and registers this class.
 */
package app.lifecycle.log

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class LifecycleLogCallbacks(
    private val logger: LifecycleLogger,
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

        // A non-null bundle means the activity is being recreated from saved state. For example, a
        // fresh start logs "onCreated " and a recreation logs "onCreated saveState".
        logger.log(activity, "onCreated " + if (bundle !== null) "saveState" else "")

        // Passing false for the recursive flag reports only fragments of this manager, not those
        // in child fragment managers.
        if (activity is FragmentActivity) {

            // Each fragment activity gets a registration of the shared fragmentCallbacks;
            // onActivityDestroyed removes it again.
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(logger.fragmentCallbacks, false)
        }
    }

    override fun onActivityStarted(activity: Activity) {

        logger.log(activity, "onStarted")
    }

    override fun onActivityResumed(activity: Activity) {

        logger.log(activity, "onResumed")
    }

    override fun onActivityPaused(activity: Activity) {

        logger.log(activity, "onPaused")
    }

    /**
     * Intentionally empty, so save-instance-state is never logged.
     */
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

    }

    override fun onActivityStopped(activity: Activity) {

        logger.log(activity, "onStopped")
    }

    override fun onActivityDestroyed(activity: Activity) {

        logger.log(activity, "onDestroyed")

        if (activity is FragmentActivity) {

            // Removes the registration that holds our fragment callbacks.
            activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(logger.fragmentCallbacks)
        }
    }
}
