package analytics.core

import android.app.Application
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 5: starting the SDK records app start, the daily launch and the activation on install. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BuiltInEventsTest {

    @Test
    fun startLaunchAndActivationAreSent() {
        val core = PandoraRig.start(RuntimeEnvironment.getApplication())
        val server = PandoraRig.server
        // A flush is taken only while the batch looper waits for one, so it is asked again until sent.
        fun sent(text: String) = PandoraRig.await(20000) { core.flushEvents(); server.requests("/log/").any { text in it.body } }
        assertTrue(sent("\"pd_kind\":\"pandora_app_start\""))
        assertTrue(sent("\"process_type\":\"MAIN\""))
        assertTrue(sent("\"pd_kind\":\"pandora_app_launch\""))
        assertTrue(sent("\"activation_type\":\"install\""))
    }
}
