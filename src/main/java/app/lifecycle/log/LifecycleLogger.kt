package app.lifecycle.log

import android.app.Application
import android.content.Context
import android.view.View
import android.os.Bundle
import androidx.fragment.app.b0_2
import androidx.fragment.app.p_2
import app.net.LogUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import m7.n_2
import n.f_2

@Suppress("FieldCanBeLocal")
class LifecycleLogger(
    application: Application,
    private val trackedClassNames: List<String>,
) {

    // Recently logged lines, used to skip duplicates
    private val recentLogs = lazy { f_2<String, Int>(1024) }

    private var logCount = 0L

    init {

        // Activities are logged from the moment this logger is constructed.
        application.registerActivityLifecycleCallbacks(LifecycleLogCallbacks(this))
    }

    val fragmentCallbacks = object : b0_2.k_2() {

        override fun a(fm: b0_2, f: p_2, context: Context) {

        }

        override fun b(fm: b0_2, f: p_2) {

        }

        override fun c(fm: b0_2, f: p_2) {

        }

        override fun d(fm: b0_2, f: p_2) {

        }

        override fun g(fm: b0_2, f: p_2, bundle: Bundle?) {

        }

        override fun j(fm: b0_2, f: p_2, view: View, bundle: Bundle?) {

            // A non-null bundle marks a view restored from saved state.
            logIfTracked(f, "onViewCreated " + (if (bundle !== null) "saveState" else ""))
        }

        override fun h(fm: b0_2, f: p_2) {

        }

        override fun f(fm: b0_2, f: p_2) {

            logIfTracked(f, "onResumed")
        }

        override fun e(fm: b0_2, f: p_2) {

            logIfTracked(f, "onPaused")
        }

        override fun i(fm: b0_2, f: p_2) {

        }

        override fun k(fm: b0_2, f: p_2) {

            logIfTracked(f, "onViewDestroyed")
        }
    }

    fun log(name: Any, state: String) {

        // Locale.ROOT keeps the time digits the same whatever the device locale.
        val time = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date())

        // The key holds time to the second plus identity hash, e.g. "10:15:30 Foo(42) onPaused",
        // so it repeats only when one object reports one state within the same second.
        val content = "$time ${name::class.java.simpleName}(${name.hashCode()}) $state"

        if (recentLogs.value.b(content) === null) {

            // This counts every distinct line, including those not printed while debug logging is
            // off.
            logCount++

            recentLogs.value.c(content, 0)

            if (LogUtil.instance.isDebugEnabled()) {

                LogUtil.logger.e(LogUtil.TAG, content)
            }
        }
    }

    private fun logIfTracked(fragment: p_2, state: String) {

        val className = fragment.javaClass.name

        // Only fragments whose class name passes n_2.c0 against some tracked entry are logged.
        if (trackedClassNames.any { n_2.c0(className, it) }) {

            log(fragment, state)
        }
    }
}
