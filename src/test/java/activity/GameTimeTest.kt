/*
 * Checks play-time accounting for games launched through GameRig by stepping the main looper in
 * 5-second ticks. The first test plays 12 ticks and expects 60 s in the sync request, the stored
 * totals and the host's played-time map. It then brings another task to the front to end the
 * session. The second test turns the screen off to show that nothing accrues, then runs 360 ticks.
 */
package activity

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import analytics.core.PandoraRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Game time: 5 s ticks while the game is in front, the stored totals, the sync to the server and the host, a game-time event per session. */
@RunWith(RobolectricTestRunner::class)
class GameTimeTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Each tick idles the main looper by 5 s of fake time, so n ticks stand for n * 5 s of play.
     */
    private fun ticks(n: Int) = repeat(n) { ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS) }

    private fun topTask(pkg: String) = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(pkg, "$pkg.Main") }))

    @Test
    fun playTimeIsCreditedSyncedAndReportedPerSession() {
        val rig = GameRig(app)
        rig.launch("com.game.one", 101L)
        ticks(12)
        assertTrue(PandoraRig.await { PandoraRig.server.requests("/player/v1/playtime/sync").isNotEmpty() })
        val sync = PandoraRig.server.requests("/player/v1/playtime/sync").single().query
        // 12 ticks of 5 s give 60 s, which is sent as second=60 together with the game's id and
        // package.
        assertTrue(sync, "gameId=101" in sync && "second=60" in sync && "packName=com.game.one" in sync)
        val store = rig.kv.getAnalyticKV().mmkv
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        // Stored totals are in milliseconds: 60 s is 60000, under both the all-time key and
        // today's per-package key.
        assertEquals(60000L, store.getLong("key_play_time_all_duration_", 0L))
        assertEquals(60000L, store.getLong("key_play_time_last_duration_${today}com.game.one", 0L))
        assertTrue(PandoraRig.await { synchronized(rig.host.playedTime) { rig.host.playedTime["com.game.one"] } == 60000L })

        // another app comes to the front: the session ends with its event
        topTask("com.other")
        // One tick with a different top task ends the session and must emit exactly one game_time
        // event.
        ticks(1)
        val event = rig.events("game_time").single()
        assertTrue(event, "\"playtime\":60000" in event && "\"packagename\":\"com.game.one\"" in event)
        assertEquals(60000L, store.getLong("key_play_time_all_duration_", 0L))
    }

    /** Nothing is credited with the screen off; a session longer than 30 minutes is reported in 30-minute parts. */
    @Test
    fun creditingRules() {
        val rig = GameRig(app)
        rig.launch("com.game.two", 102L)
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        power.turnScreenOn(false)
        ticks(3)
        assertEquals(0L, rig.kv.getAnalyticKV().mmkv.getLong("key_play_time_all_duration_", 0L))
        power.turnScreenOn(true)
        // 360 ticks of 5 s make 1800 s, so the total is 1800000 ms and a single event reports that
        // full 30-minute part.
        ticks(360)
        assertEquals(1800000L, rig.kv.getAnalyticKV().mmkv.getLong("key_play_time_all_duration_", 0L))
        val event = rig.events("game_time", "com.game.two").single()
        assertTrue(event, "\"playtime\":1800000" in event)
    }
}
