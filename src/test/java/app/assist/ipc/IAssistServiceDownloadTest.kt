/*
 * Drives the assist service's download codes through raw binder parcels, written as HostCalls.call
 * writes them. Each test installs the host rows, gets a client and registers a
 * HostDownloadCallback under code 5. It then serves an APK from RangeServerAccess and starts a
 * download with code 2. Because the download runs on its own, every check polls with
 * HostCalls.await until the callback's recorded strings, the engine's installed apps or the
 * code-22 isDownloading answer reach the expected state.
 */
package app.assist.ipc

import android.os.Bundle
import android.os.IBinder
import app.assist.ipc.HostCalls.call
import app.download.GameDownloaderInteractor
import brilaria.delegate.KernelHolder
import com.meta.box.assist.HostRig
import com.meta.box.assist.library.model.VAppData
import com.meta.box.function.assist.bridge.HostDownloadCallback
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils.ClassesDex
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.RangeServerAccess
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The host's downloads (codes 2-4) over loopback HTTP: callbacks reach the host, games land in the engine. */
@RunWith(RobolectricTestRunner::class)
class IAssistServiceDownloadTest {
    /**
     * Runs after every test in this class, and both tests start over with HostRig.install and a
     * new client.
     */
    @After
    fun reset() = HostCalls.reset()

    /**
     * Writes a presence flag and then the VAppData, or only a 0 flag when url is null, followed by
     * the ints 0 and 1; the reply's first int is the result. For example, a null url sends just 0,
     * 0, 1, and the service answers 0.
     */
    private fun IBinder.download(id: Long, pkg: String, url: String?, size: Int) = call(2) {
        if (url == null) writeInt(0) else { writeInt(1); VAppData(id, pkg, "Game", null, size.toLong(), url, null, 0L, null).writeToParcel(this, 0) }
        writeInt(0)
        writeInt(1)
    }.readInt()

    /**
     * The reply starts with an int that is skipped, followed by a Bundle; a missing boolean key
     * reads as false, so an unknown package also reports not downloading.
     */
    private fun IBinder.isDownloading(pkg: String) = call(22) { writeString("isDownloading"); writeInt(0); writeString(pkg); writeInt(0) }
        .let { it.readInt(); Bundle.CREATOR.createFromParcel(it).getBoolean("metaapp_assist_boolean_extras_key") }

    @Test
    fun downloadInstallsAndReportsToTheHost() {
        HostRig.install()
        val client = HostCalls.client()
        val host = HostDownloadCallback()
        // Code 5 registers the callback binder under id 1, so the started, speed and succeed
        // strings asserted below reach this object.
        client.call(5) { writeInt(1); writeString("com.meta.box"); writeInt(1); writeStrongBinder(host) }
        val apk = HostCalls.apk("com.test.game")
        // The server is closed when the use block ends, so the download is awaited inside the
        // block, while the APK can still be fetched.
        RangeServerAccess.start(apk).use { server ->
            assertEquals(1, client.download(7, "com.test.game", RangeServerAccess.url(server, "game.apk"), apk.size))
            assertTrue(HostCalls.await { KernelHolder.kernel.isAppInstalled("com.test.game") })
        }
        // Only the prefix of the succeed string is checked, so whatever follows the package is
        // left open.
        assertTrue(HostCalls.await { host.received.any { it.startsWith("succeed 7 com.test.game ") } })
        assertTrue(host.received.contains("started 7 com.test.game"))
        assertTrue(host.received.contains("speed 7 com.test.game 1.0 1"))
        assertTrue(HostCalls.await { !client.isDownloading("com.test.game") })
        // the dex step: the engine's output in the opt dir, named in the .opi record that a final dex check passes on
        val opt = File(RuntimeEnvironment.getApplication().applicationInfo.dataDir, "virtual/opt")
        val dex = File(opt, String.format(ClassesDex.getOptNameFormat(), "com.test.game"))
        // setLastModified returns true only on success, and the zero timestamp lets the check
        // after finalCheck show that the dex file was not rewritten.
        assertTrue(dex.length() > 0 && dex.name in File("$dex.opi").readText() && dex.setLastModified(0))
        ClassesDex.instance.finalCheck("com.test.game", File(opt, "../data/app"), opt)
        assertEquals(0, dex.lastModified())
        // no app data: nothing starts
        assertEquals(0, client.download(8, "com.test.none", null, 0))
    }

    @Test
    fun stopAndStopAllEndRunningDownloads() {
        HostRig.install()
        val client = HostCalls.client()
        val host = HostDownloadCallback()
        client.call(5) { writeInt(1); writeString("com.meta.box"); writeInt(1); writeStrongBinder(host) }
        val apk = HostCalls.apk("com.test.two2", 8)
        RangeServerAccess.start(apk).use { server ->
            RangeServerAccess.slow(server, 200)
            client.download(9, "com.test.two2", RangeServerAccess.url(server, "two.apk"), apk.size)
            assertTrue(HostCalls.await { client.isDownloading("com.test.two2") })
            // Code 3 takes a package and an id and answers 1; the host then gets a removed string
            // for that id.
            assertEquals(1, client.call(3) { writeString("com.test.two2"); writeLong(9) }.readInt())
            assertTrue(HostCalls.await { !client.isDownloading("com.test.two2") })
            assertTrue(HostCalls.await { host.received.contains("removed 9 com.test.two2 1") })
            // a request while the stopped task still winds down joins that task: wait until the queue is free
            val queue = GlobalContext.get().get<GameDownloaderInteractor>().downloadQueue
            assertTrue(HostCalls.await { !queue.isDownloading })

            // The same id and package are started again so that code 4, which takes an empty
            // parcel, has a running task to end.
            client.download(9, "com.test.two2", RangeServerAccess.url(server, "two.apk"), apk.size)
            assertTrue(HostCalls.await { client.isDownloading("com.test.two2") })
            assertEquals(1, client.call(4) {}.readInt())
            assertTrue(HostCalls.await { !client.isDownloading("com.test.two2") })
        }
        // Both downloads were stopped before they finished, so the engine never installs the game.
        assertFalse(KernelHolder.kernel.isAppInstalled("com.test.two2"))
    }
}
