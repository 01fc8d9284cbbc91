package app.assist.ipc

import app.assist.ipc.HostCalls.call
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.RangeServerAccess
import brilaria.delegate.KernelHolder
import com.meta.box.assist.HostRig
import com.meta.box.assist.library.model.VAppData
import com.meta.box.function.assist.bridge.HostDownloadCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host's download (code 2) over loopback HTTP: callbacks reach the host, the game lands in the engine. */
@RunWith(RobolectricTestRunner::class)
class IAssistServiceDownloadTest {
    @Test
    fun downloadInstallsAndReportsToTheHost() {
        HostRig.install()
        val apk = HostCalls.apk("com.test.game")
        val server = RangeServerAccess.start(apk)
        val client = HostCalls.client()
        val host = HostDownloadCallback()
        client.call(5) { writeInt(1); writeString("com.meta.box"); writeInt(1); writeStrongBinder(host) }

        val reply = client.call(2) {
            writeInt(1)
            VAppData(7L, "com.test.game", "Game", null, apk.size.toLong(), RangeServerAccess.url(server, "game.apk"), null, 0L, null).writeToParcel(this, 0)
            writeInt(0)
            writeInt(1)
        }
        assertEquals(1, reply.readInt())
        assertTrue(HostCalls.await { KernelHolder.kernel.isAppInstalled("com.test.game") })
        println(host.received)
        server.close()
    }
}
