// Stand-in for the virtual-app engine's MActivityManager (outside program): starting an installed
// game's launch intent marks it running and reports the game's start to the app through
// VirtualCore (0 = started, -1 = nothing to start).
package core.client

import android.content.Intent

class MActivityManager private constructor() {
    companion object {
        private val instance = MActivityManager()

        @JvmStatic
        fun get() = instance
    }

    fun startActivity(intent: Intent?, userId: Int): Int {
        val pkg = intent?.`package` ?: intent?.component?.packageName ?: return -1
        if (!MetaCore.get().isAppInstalled(pkg)) return -1
        synchronized(EngineState) { EngineState.running.add(pkg) }
        app.core.VirtualCore.startGame(EngineState.application, intent!!)
        return 0
    }

    fun killAllApps() {
        synchronized(EngineState) { EngineState.running.clear() }
    }
}
