/*
 * Wraps a callback as a Runnable whose run dispatches on an integer task type: THREAD passes the
 * callback to runSafely, and every other value, listed or not, calls it directly.
 */
package app.util2

import plugin.runSafely

class ActionTask(
    private val taskType: Int,
    val action: () -> Unit
) : Runnable {
    override fun run() {
        when (taskType) {
            UI -> {
                action()
            }

            PUB -> {
                action()
            }

            THREAD -> {
                runSafely(action)
            }

            SUB_UI -> {
                action()
            }

            else -> {
                action()
            }
        }
    }

    companion object {
        const val UI: Int = 1
        const val PUB = 0
        const val THREAD = 2
        const val SUB_UI = 3
    }

}
