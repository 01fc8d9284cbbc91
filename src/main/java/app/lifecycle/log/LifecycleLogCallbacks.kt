package app.lifecycle.log

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.c_2
import androidx.fragment.app.z_2

class LifecycleLogCallbacks(
    private val logger: LifecycleLogger,
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

        // A non-null bundle means the activity is being recreated from saved state.
        logger.log(activity, "onCreated " + if (bundle !== null) "saveState" else "")

        if (activity is c_2) {

            // Each c_2 activity gets a registration wrapping the shared fragmentCallbacks;
            // onActivityDestroyed removes it again.
            activity.q().m.a.add(z_2.a_2(logger.fragmentCallbacks))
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

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

    }

    override fun onActivityStopped(activity: Activity) {

        logger.log(activity, "onStopped")
    }

    override fun onActivityDestroyed(activity: Activity) {

        logger.log(activity, "onDestroyed")

        if (activity is c_2) {

            val fragmentCallbacks = logger.fragmentCallbacks

            val dispatcher = activity.q().m

            // Remove the first registration that holds our fragment callbacks
            synchronized(dispatcher.a) {

                val size = dispatcher.a.size

                for (i in 0 until size) {

                    if (dispatcher.a[i].a === fragmentCallbacks) {

                        // Breaking right after removeAt keeps the index valid, since size was read
                        // before the list shrank.
                        dispatcher.a.removeAt(i)

                        break
                    }
                }
            }
        }
    }
}
