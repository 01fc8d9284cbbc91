/*
 * Records one event through the builder, and one with an empty kind through the send block. It
 * then checks that a row is stored, that the server's batch carries the SDK version and session
 * id, that nothing of the empty-kind event is sent, and that the row is gone once sent.
 */
package analytics.core

import org.robolectric.RuntimeEnvironment
import com.meta.pandora.data.entity.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An event recorded through the facade is numbered, stored, then sent in a batch and deleted. */
@RunWith(RobolectricTestRunner::class)
class RecordEventTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    @Test
    fun recordedEventIsStoredThenSentToTheServer() {
        val core = PandoraRig.start(RuntimeEnvironment.getApplication())
        Pandora.createEventRecord(Event("test_record", "a test")).put(mapOf("level" to 3)).send()
        Pandora.send(Event("", "no kind")) { put("level", 4) }

        assertTrue(PandoraRig.await { core.eventDataDao.count() >= 1 })
        // flushEvents is called on each check, since a flush is taken only while the batch looper
        // waits for one.
        assertTrue(PandoraRig.await(20000) { core.flushEvents(); PandoraRig.server.requests("/log/com.meta.box/").any { "test_record" in it.body } })
        val body = PandoraRig.server.requests("/log/com.meta.box/").first { "test_record" in it.body }.body
        assertTrue(body, "\"pd_kind\":\"test_record\"" in body && "\"level\":3" in body)
        assertTrue(body, "\"pd_sdk_version\":\"4.22.5\"" in body && "pd_session_id" in body)
        assertTrue("the empty kind is blocked", PandoraRig.server.requests("/").none { "no kind" in it.body || "\"level\":4" in it.body })
        assertTrue(PandoraRig.await { core.eventDataDao.getEventDataList(100).none { "test_record" in it.params.orEmpty() } })
    }
}
