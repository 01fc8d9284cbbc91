/*
 * Runs EventSender against an in-memory database of its own. Three rows are inserted, the backoff
 * log path is made to fail, and a direct sendBatch must fail and keep every row. The batch looper
 * and a partial flush then retry by themselves, and the gaps between the request times show the
 * wait growing after repeated failures. Once the path stops failing the table empties, and the
 * failures show up on the monitor endpoint with code 500.
 */
package analytics.core

import android.database.sqlite.SQLiteDatabase
import app.config.EventData2
import app.db.PandoraDatabase
import app.event.BatchLooperCoroutine
import app.event.EventDataDao
import app.event.EventSender
import app.event.PartialFlushCoroutine
import app.event.SendPolicy
import app.net.MapBackedSet
import com.meta.pandora.data.entity.EventData
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Batches keep their rows until the server takes them, and repeated failures back off. */
@RunWith(RobolectricTestRunner::class)
class BatchBackoffTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    @Test
    fun failedBatchesKeepRowsAndBackOffThenSucceed() {
        val core = PandoraRig.start(RuntimeEnvironment.getApplication())
        // SQLiteDatabase.create(null) opens a database held in memory, so these rows do not mix
        // with the started app's store.
        val db = SQLiteDatabase.create(null).also { PandoraDatabase.Schema.create(it) }
        val dao = EventDataDao { db }
        val repository = core.configRepository
        val sender = EventSender(false, core.monitor!!.api!!, dao, core.monitor!!.tracker!!, SendPolicy(dao, repository), repository)
        // Ids 1 to 3, with pd_kind b0 to b2, all under the kind backoff, which the log path below
        // ends with.
        repeat(3) { dao.insert(EventData2(it + 1L, "u$it", 0, 0, 0, """{"pd_kind":"b$it"}""", 0, "backoff")) }
        val path = "/log/com.meta.box/backoff"
        val server = PandoraRig.server
        server.fail(path, 1000)

        val first = runBlocking { sender.sendBatch(MapBackedSet<EventData>()) }
        assertFalse(first.success)
        assertEquals(3L, dao.count())

        val looper = sender.launch { BatchLooperCoroutine(sender)(this) }
        sender.launch { PartialFlushCoroutine(sender)() }
        assertTrue(PandoraRig.await(8000) { server.requests(path).size >= 6 })
        val times = server.requests(path).map { it.time }
        // Six request times give five gaps: gap 0 follows the direct send, gaps 1 to 3 are the 500
        // ms rounds, and gap 4 comes after the fourth failure in a row.
        val gaps = times.zipWithNext { a, b -> b - a }
        // Rounds 2 to 4 follow 500 ms apart; after the fourth failure in a row the wait is 1 to 3 s.
        assertTrue(gaps.toString(), gaps.subList(1, 4).all { it in 300..900 })
        assertTrue(gaps.toString(), gaps[4] >= 900)

        server.fail(path, 0)
        assertTrue(PandoraRig.await(8000) { dao.count() == 0L })
        // Cancelling the looper's job stops its loop once the rows are gone.
        looper.cancel()
        // The failed requests were reported to the monitor endpoint with their code.
        assertTrue(PandoraRig.await { server.requests("/rt/com.meta.box/bG9nX21vbml0b3IK").any { "backoff" in it.body && "\"code\":500" in it.body } })
    }
}
