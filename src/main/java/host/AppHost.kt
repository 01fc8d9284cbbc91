package host

import android.app.Application
import app.startup.ProcessType2
import app.startup.Startup
import assist.ExecutorTypes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * A startup project: a named list of steps, each run in order when its process types include
 * the current process type (no types: every process).
 */
class AppHost(val name: String) {
    lateinit var startup: Startup

    private val steps = ArrayList<Pair<Set<ProcessType2>, suspend CoroutineScope.() -> Unit>>()

    val application: Application get() = startup.application

    val isMainProcess: Boolean get() = startup.processType == ExecutorTypes.MAIN

    fun step(vararg processTypes: ProcessType2, block: suspend CoroutineScope.() -> Unit): AppHost {
        steps.add(processTypes.toSet() to block)
        return this
    }

    suspend fun execute() = coroutineScope {
        for ((types, block) in steps) {
            if (types.isEmpty() || startup.processType in types) block()
        }
    }
}
