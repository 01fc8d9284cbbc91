package activity

import analytics.core.PandoraRig
import api.monitor.LaunchRecorder
import app.runtime.ProcessRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A recorded launch gives the launch-time event on the first resume and the game-play event 5 s later; the game's state reaches the main process. */
@RunWith(RobolectricTestRunner::class)
class LaunchStateTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun launchEventsAndProcessState() {
        val rig = GameRig(RuntimeEnvironment.getApplication())
        // What LaunchGameAction records before it asks the engine to start the game.
        LaunchRecorder.recordLaunch("com.game.one", false, null)
        val game = rig.launch("com.game.one", 101L)
        assertTrue(ProcessRegistry.isForegroundPackage("com.game.one"))
        val launch = rig.events("launch_time", "com.game.one").single()
        assertTrue(launch, "\"launchType\":\"coldLaunch\"" in launch && "\"isFirstPlay\":\"yes\"" in launch)
        assertTrue(PandoraRig.await { rig.events("game_play", "com.game.one").isNotEmpty() })
        assertEquals(1L, rig.kv.getAnalyticKV().mmkv.getLong("kv_play_game_count_", 0L))

        // a second resume without a new launch sends nothing more
        game.pause()
        assertFalse(ProcessRegistry.isForegroundPackage("com.game.one"))
        game.resume()
        rig.settle()
        assertTrue(ProcessRegistry.isForegroundPackage("com.game.one"))
        assertEquals(1, rig.events("launch_time", "com.game.one").size)
    }
}
