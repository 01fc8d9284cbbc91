/*
 * Drives a GameRig through game launches and checks which message the host is asked to show, set
 * by the answer the rig gives for realName or guideLogin and by that answer's deadline. Each test
 * builds its own rig, sets the answer before or after the launch, and reads the host messages by
 * name. The dialog comes as a "show" message with action type 7, the guest guide as "sendEvent"
 * with type 14, and both carry the game's package.
 */
package activity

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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The real-name dialog and the guests' login guide are asked of the host by the host's answers and their deadlines. */
@RunWith(RobolectricTestRunner::class)
class RealNameTest {
    companion object {
        /**
         * serve starts the local server and sets the system property before any test of the class
         * builds an app.
         */
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One hour in milliseconds, used to put a deadline well past the test's run.
     */
    private val hour = 3_600_000L

    @After
    fun tearDown() {
        // Koin is process-wide, so stopping it lets the next test's GameRig start a fresh context.
        stopKoin()
    }

    @Test
    fun realNameDialogIsAskedAtItsDeadline() {
        val rig = GameRig(app)
        // A deadline one millisecond in the past makes the NO_TIME answer due as soon as the game
        // launches.
        rig.answer("realName", 200, 2, "NO_TIME", System.currentTimeMillis() - 1)
        rig.launch("com.game.one", 101L)
        // single() also fails if the host was asked more than once.
        val show = rig.hostMessages("show").single().second!!
        assertEquals(7, show.getInt("metaapp_act_action_type_key"))
        assertEquals("com.game.one", show.getString("metaapp_assist_pkg_key"))
        assertEquals(101L, show.getLong("metaapp_assist_game_id_key"))
    }

    @Test
    fun loginGuideIsAskedForAGuest() {
        val rig = GameRig(app, guest = true)
        rig.answer("guideLogin", 200, 2, "NO_TIME", System.currentTimeMillis() - 1)
        rig.launch("com.game.two", 102L)
        val guide = rig.hostMessages("sendEvent").single().second!!
        assertEquals(14, guide.getInt("metaapp_act_action_type_key"))
        assertEquals("com.game.two", guide.getString("metaapp_assist_pkg_key"))
    }

    /** NO_TIME waits for its deadline, however long the game runs; FLEXIBLE comes 2 s after the host's answer. */
    @Test
    fun realNameScheduling() {
        val rig = GameRig(app)
        // With the deadline an hour ahead, the 30 s of looper time below is not enough to bring
        // the dialog.
        rig.answer("realName", 200, 2, "NO_TIME", System.currentTimeMillis() + hour)
        rig.launch("com.game.three", 103L)
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        rig.settle()
        assertTrue(rig.hostMessages("show").isEmpty())
        // The FLEXIBLE answer replaces the wait: nothing is shown 1 s after it, and the show
        // message is there after 2 s.
        rig.answer("realName", 200, 2, "FLEXIBLE", System.currentTimeMillis() + hour)
        rig.settle()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(rig.hostMessages("show").isEmpty())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        rig.settle()
        assertEquals(7, rig.hostMessages("show").single().second!!.getInt("metaapp_act_action_type_key"))
    }
}
