package analytics.core

import app.event.SendActivationIfNeed
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start records app start and the daily launch; a changed install time is sent as an update. */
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
}
