package app.download

import analytics.core.PandoraRig
import android.app.Application
import android.os.Environment
import com.meta.box.assist.HostFirst
import com.meta.box.assist.HostRig
import com.meta.box.function.assist.provider.DataProvider
import com.meta.p4n.a3.p4n_c2e_s4w.h4r.Blacklist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatFs

/**
 * With a host that serves no TTai config the start asks the server for configs 111/112/313, and 313's full-lib list is
 * downloaded; with a host that serves configs 111 and 112 the start reads them from the host.
 */
@RunWith(RobolectricTestRunner::class)
class TTaiStartTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() {
            PandoraRig.serve()
            val list = PandoraRig.server.address() + "/lists/fullLib.list"
            PandoraRig.server.handle("/ttai/v1/get") {
                arrayOf(200, """{"code":200,"message":"ok","data":[{"id":111,"dataType":1,"value":""},""" +
                    """{"id":112,"dataType":1,"value":""},{"id":313,"dataType":1,"value":"$list"}]}""")
            }
            PandoraRig.server.handle("/lists/fullLib.list") { arrayOf(200, "com.listed.one\ncom.listed.two\n") }
        }
    }

    /** The host with configs 111 and 112; other ids it answers as failed. */
    @Implements(Application::class)
    class TTaiHost : HostFirst() {
        override fun rows(host: DataProvider) {
            super.rows(host)
            host.put("ttaiConfig", HostRig.result(0, ""))
            listOf(111, 112).forEach { host.put("ttaiConfig?id=$it", HostRig.result(200, "host-$it")) }
        }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    @Config(shadows = [HostFirst::class])
    fun configsComeFromTheServerAndTheFullLibListIsFetched() {
        // A device with free space (the list's download checks it), in time for the start's job, which waits 2 s.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 shl 20, 1 shl 20, 1 shl 20)
        assertTrue(PandoraRig.await(15000) { Blacklist.FullLib.`is`("com.listed.two") })
        assertFalse(Blacklist.FullLib.`is`("com.other"))
        assertEquals("ids=111%2C112%2C313", PandoraRig.server.requests("/ttai/v1/get").first().query)
        assertEquals(listOf(111, 112, 313), GlobalContext.get().get<TTaiInteractor>().configsState.value.map { it.id })
    }

    @Test
    @Config(shadows = [TTaiHost::class])
    fun configsComeFromTheHost() {
        val configs = GlobalContext.get().get<TTaiInteractor>().configsState
        assertTrue(PandoraRig.await(15000) { configs.value.size == 2 })
        assertEquals(mapOf(111 to "host-111", 112 to "host-112"), configs.value.associate { it.id to it.value })
    }
}
