/*
 * Checks that the first read of an A/B flag through the facade joins that test. Once the holder
 * has flag_x from the served config, a read gives the served value "on", a join request carries
 * vid 123, the holder and the cache both mark has_join 1, and no second join request follows.
 */
package analytics.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Reading an A/B value the first time joins its test, stores the join and reports it once. */
@RunWith(RobolectricTestRunner::class)
class AbTestJoinTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    @Test
    fun firstReadJoinsTheTest() {
        val core = PandoraRig.start(RuntimeEnvironment.getApplication())
        val holder = core.abTestManager!!.abTestHolder
        assertTrue(PandoraRig.await { holder.abTests.containsKey("flag_x") })

        assertEquals("on", Pandora.getValue("off", "flag_x"))
        assertEquals("on", Pandora.getAbConfig("off", "flag_x"))
        // A key the config lacks gives back the default passed in.
        assertEquals(7, Pandora.getValue(7, "no_such_flag"))

        val server = PandoraRig.server
        assertTrue(PandoraRig.await { server.requests("/pandora/abtest/v4/join").any { "\"pd_ab_vid_list\":[123]" in it.body } })
        assertEquals(1, holder.abTests["flag_x"]!!.has_join)
        assertTrue("\"has_join\":1" in Pandora.cache.getString("key_abtest_list"))
        // The pause gives a repeated join time to reach the server before the requests are
        // counted.
        Thread.sleep(300)
        assertEquals(1, server.requests("/pandora/abtest/v4/join").size)
    }
}
