/*
 * Sends four marked events once the served config's kind lists have loaded, and checks where each
 * one goes. The kind in black_kind_list is neither sent nor stored. The kind in specific_kind_list
 * and the isImmediately event go to the realtime path. The isWithAllCache event arrives in a /log/
 * batch.
 */
package analytics.core

import com.meta.pandora.data.entity.Event
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The send mode follows the kind, the event's flags and the server's kind lists. */
@RunWith(RobolectricTestRunner::class)
class SendModeTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    @Test
    fun blockedImmediateAndAllCacheEventsGoTheirWays() {
        val core = PandoraRig.start(RuntimeEnvironment.getApplication())
        // The kind lists must be loaded before sending, or blocked_kind would not yet be listed as
        // blocked.
        assertTrue(PandoraRig.await { core.configRepository.config?.black_kind_list != null })

        Pandora.send(Event("blocked_kind")) { put("mark", "m1") }
        Pandora.send(Event("at_once_kind")) { put("mark", "m2") }
        Pandora.send(Event("flagged_now")) { put("mark", "m3"); isImmediately = true }
        Pandora.send(Event("flagged_all")) { put("mark", "m4"); isWithAllCache = true }

        val server = PandoraRig.server
        val realtime = "/rt/com.meta.box/bG9nX21haW4K"
        assertTrue(PandoraRig.await { server.requests(realtime).any { "\"mark\":\"m2\"" in it.body } })
        assertTrue(PandoraRig.await { server.requests(realtime).any { "\"mark\":\"m3\"" in it.body } })
        // Send all stores the event and flushes the store without waiting for a round.
        assertTrue(PandoraRig.await { server.requests("/log/com.meta.box/").any { "\"mark\":\"m4\"" in it.body } })
        // Checked only after m2, m3 and m4 have arrived, and m1 is also absent from the table
        // below, so it was dropped rather than held.
        assertTrue(server.requests("/").none { "\"mark\":\"m1\"" in it.body })
        assertTrue(core.eventDataDao.getEventDataList(1000).none { "\"mark\":\"m1\"" in it.params.orEmpty() })
    }
}
