/*
 * Drives one game launch through GameRig under Robolectric and follows the float ball window end
 * to end. The test checks that the ball appears beside a 1-pixel-wide quit view and is re-added on
 * top after other windows appear. It then checks that a drag moves it down, that a tap expands its
 * MotionLayout, and that a second tap sends one quit message to the host server and logs a
 * ball_quit event. Koin is stopped after each test, since GameRig reads from the global Koin
 * context.
 */
package activity

import analytics.core.PandoraRig
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.constraintlayout.motion.widget.MotionLayout
import com.meta.box.assist.R
import com.meta.box.floatball.QuitGameFloatView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

/** The float ball and the quit marker on a game's resumed activity: shown, dragged, expanded, then quitting through the host. */
@RunWith(RobolectricTestRunner::class)
class FloatBallTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }
    @After
    fun tearDown() {
        stopKoin()
    }

    private fun touch(view: View, action: Int, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Builds a single-pointer event at x 10 and the given y, and dispatches it straight to the
        // view rather than through a window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, y, 0).apply { setLocation(10f, y) })
    }

    @Test
    fun ballShownDraggedExpandedAndQuits() {
        val rig = GameRig(RuntimeEnvironment.getApplication())
        val activity = rig.launch("com.game.one", 101L).get()
        // This is a lambda, so each call reads the window manager's current view list after
        // windows are added or removed.
        val windows = { Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views }
        val ball = windows().single { it.findViewById<View>(R.id.motionLayout) != null }
        assertTrue(windows().any { it is QuitGameFloatView })
        assertEquals(1, (windows().single { it is QuitGameFloatView }.layoutParams as WindowManager.LayoutParams).width)
        val top = (ball.layoutParams as WindowManager.LayoutParams).y
        // a window of the game over the ball: within a second the ball is added again on top
        activity.windowManager.addView(View(activity), WindowManager.LayoutParams(-1, -1, WindowManager.LayoutParams.TYPE_APPLICATION, 0, -1)
            .apply { title = "GameDialog" })
        rig.settle()
        // Advances fake main-looper time by one second, so the delayed re-add has run before the
        // order is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertSame(ball, windows().last())
        // the same for a window with an empty title (the application's window manager leaves it empty)
        rig.app.getSystemService(WindowManager::class.java)!!
            .addView(View(rig.app), WindowManager.LayoutParams(-1, -1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, -1))
        rig.settle()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertSame(ball, windows().last())

        touch(ball, MotionEvent.ACTION_DOWN, 100f)
        touch(ball, MotionEvent.ACTION_MOVE, 400f)
        touch(ball, MotionEvent.ACTION_UP, 400f)
        // Moving the pointer from y 100 to y 400 must leave the window's y below where it started.
        assertTrue((ball.layoutParams as WindowManager.LayoutParams).y > top)

        val motion = ball.findViewById<MotionLayout>(R.id.motionLayout)!!
        touch(ball, MotionEvent.ACTION_DOWN, 400f)
        touch(ball, MotionEvent.ACTION_UP, 400f)
        // MotionLayout moves on as it draws: a frame every 20 ms
        val frame = Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888))
        // Fifty draws, each followed by one settle round with about 30 ms of sleep, give the
        // transition time to reach its end state.
        repeat(50) { motion.draw(frame); rig.settle(1) }
        assertEquals(R.id.floating_ball_end, motion.currentState)
        touch(ball, MotionEvent.ACTION_DOWN, 400f)
        touch(ball, MotionEvent.ACTION_UP, 400f)
        rig.settle()
        // Exactly one "send" message must reach the host; its bundle carries action type 1 and the
        // game's package.
        val quit = rig.hostMessages("send").single().second!!
        assertEquals(1, quit.getInt("metaapp_act_action_type_key"))
        assertEquals("com.game.one", quit.getString("metaapp_assist_pkg_key"))
        assertTrue(rig.events("ball_quit", "com.game.one").isNotEmpty())
    }
}
