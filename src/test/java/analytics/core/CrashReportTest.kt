package analytics.core

import android.app.Activity
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An uncaught exception becomes a crash event, with the page log, sent at once. */
@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    @Test
    fun uncaughtExceptionIsReported() {
        val app = RuntimeEnvironment.getApplication()
        PandoraRig.start(app)
        // A page the user saw: the start's page logger records it for the crash report.
        Robolectric.buildActivity(Activity::class.java).setup()

        val thread = Thread { throw IllegalStateException("boom in test") }
        thread.start()
        thread.join()

        val server = PandoraRig.server
        assertTrue(PandoraRig.await {
            server.requests("/rt/com.meta.box/bG9nX21haW4K").any {
                "\"pd_kind\":\"crash\"" in it.body && "boom in test" in it.body && "Activity(" in it.body && "onResumed" in it.body &&
                    "\"crashType\":\"main\"" in it.body && "crash_id" in it.body
            }
        })
    }
}
