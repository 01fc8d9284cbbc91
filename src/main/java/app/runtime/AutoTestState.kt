package app.runtime

import android.app.Application
import app.global.StartupHolder
import assist.ExecutorTypes

/** Whether this process is the automated-test process, for the engine's environment values. */
class AutoTestState(private val application: Application) {
    fun getApplication(): Application = application

    fun isAutoTest(): Boolean = StartupHolder.startup?.processType == ExecutorTypes.AUTO_TEST
}
