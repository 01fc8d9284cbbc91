package analytics.core

import android.app.Activity
import app.event.SendActivationIfNeed
import com.meta.pandora.data.entity.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The app's start records app start and the daily launch; a changed install time is sent as an update; leaving twice within a second is one background switch. */
@RunWith(RobolectricTestRunner::class)
class BuiltInEventsTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    @Test
    fun startLaunchAndActivationAreSent() {
        val core = PandoraRig.start(RuntimeEnvironment.getApplication())
        val server = PandoraRig.server
        // A flush is taken only while the batch looper waits for one, so it is asked again until sent.
        fun sent(text: String) = PandoraRig.await(20000) { core.flushEvents(); server.requests("/log/").any { text in it.body } }
        assertTrue(sent("\"pd_kind\":\"pandora_app_start\""))
        assertTrue(sent("\"process_type\":\"MAIN\""))
        assertTrue(sent("\"pd_kind\":\"pandora_app_launch\""))
        // Robolectric's package has lastUpdateTime 0: a different stored install time reads as an update.
        core.internalEventSender.kvCache.putLong(5L, "lastUpdateTime")
        SendActivationIfNeed(core.internalEventSender)()
        assertTrue(sent("\"activation_type\":\"update\""))
    }

    @Test
    fun backAndForthWithinASecondSendsOneBackgroundEvent() {
        val core = PandoraRig.start(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        Pandora.send(Event("after_background", "")) {}
        val bodies = { PandoraRig.server.requests("/log/").map { it.body } }
        assertTrue(PandoraRig.await(20000) { core.flushEvents(); bodies().any { "after_background" in it } })
        assertEquals(1, bodies().sumOf { it.split("\"pd_kind\":\"pandora_switch_background\"").size - 1 })
    }
}
