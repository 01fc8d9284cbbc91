package app.download

import analytics.core.PandoraRig
import android.os.Environment
import com.meta.p4n.a3.p4n_c2e_s4w.h4r.Blacklist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/** Without the host's TTai support the start asks the server for configs 111/112/313, and 313's full-lib list is downloaded. */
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

    @Test
    fun configsComeFromTheServerAndTheFullLibListIsFetched() {
        // A device with free space (the list's download checks it), in time for the start's job, which waits 2 s.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 shl 20, 1 shl 20, 1 shl 20)
        assertTrue(PandoraRig.await(15000) { Blacklist.FullLib.`is`("com.listed.two") })
        assertFalse(Blacklist.FullLib.`is`("com.other"))
        assertEquals("ids=111%2C112%2C313", PandoraRig.server.requests("/ttai/v1/get").first().query)
        assertEquals(listOf(111, 112, 313), GlobalContext.get().get<TTaiInteractor>().configsState.value.map { it.id })
    }
}
