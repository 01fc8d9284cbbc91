/*
 * Builds timestamped lifecycle lines for activities and selected fragments and writes each
 * distinct line once, at error level, through LogUtil when debug is on. Its constructor registers
 * LifecycleLogCallbacks, which sends activity events to log and attaches fragmentCallbacks to
 * fragment activities. Fragment events pass through logIfTracked, a class-name prefix filter.
 * Duplicate lines are detected with an LRU cache holding the last 1024 distinct lines.
 */
package app.lifecycle.log

import android.app.Application
import android.content.Context
import android.view.View
import android.os.Bundle
import android.util.LruCache
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.net.LogUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("FieldCanBeLocal")
class LifecycleLogger(
    application: Application,
    private val trackedClassNames: List<String>,
) {

    // Recently logged lines, used to skip duplicates
    private val recentLogs = lazy { LruCache<String, Int>(1024) }
    /**
     * Exposes the same dedupe cache, and reading it creates the cache on first access.
     */
    val crashLogs get() = recentLogs.value

    /**
     * Counts distinct lines recorded, and it increases even when debug output is off.
     */
    var logCount = 0L
        private set

    init {

        application.registerActivityLifecycleCallbacks(LifecycleLogCallbacks(this))
    }

    /**
     * Only view-created, resumed, paused and view-destroyed hooks produce log lines.
     */
    val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {

        override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {

        }

        override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {

        }

        override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {

        }

        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {

        }

        override fun onFragmentCreated(fm: FragmentManager, f: Fragment, bundle: Bundle?) {

        }

        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, view: View, bundle: Bundle?) {

            logIfTracked(f, "onViewCreated " + (if (bundle !== null) "saveState" else ""))
        }

        override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {

        }

        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {

            logIfTracked(f, "onResumed")
        }

        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {

            logIfTracked(f, "onPaused")
        }

        fun i(fm: FragmentManager, f: Fragment) {

        }

        override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {

            logIfTracked(f, "onViewDestroyed")
        }
    }

    fun log(name: Any, state: String) {

        // Time has one-second resolution, so "12:00:01 HomeActivity(42) onResumed" repeated within
        // the same second builds an identical line and is skipped; a second later the text differs
        // and it logs again.
        val time = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date())

        // The hash code separates instances of the same class.
        val content = "$time ${name::class.java.simpleName}(${name.hashCode()}) $state"

        // Only presence of the key matters, since the stored value is unused. Once more than 1024
        // distinct lines arrive, the least recently used ones are evicted and could log again.
        if (recentLogs.value.get(content) === null) {

            logCount++

            recentLogs.value.put(content, 0)

            if (LogUtil.instance.isDebugEnabled()) {

                LogUtil.logger.e(LogUtil.TAG, content)
            }
        }
    }

    private fun logIfTracked(fragment: Fragment, state: String) {

        // An empty trackedClassNames list makes any() false, so no fragment is logged at all.
        val className = fragment.javaClass.name

        // Only fragments whose class name starts with some tracked entry are logged.
        if (trackedClassNames.any { className.startsWith(it) }) {

            log(fragment, state)
        }
    }
}
