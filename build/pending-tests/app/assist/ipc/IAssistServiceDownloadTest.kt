package app.assist.ipc

import android.os.Looper
import android.os.Parcel
import app.assist.GameDownloaderInteractorHolder
import assist.AssistCallHandler
import brilaria.delegate.KernelHolder
import com.meta.box.assist.library.model.VAppData
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.TestZips
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.download.declareDownloader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The host's download (code 2) through the Stub: a small APK from a file: URL reaches the engine's accept. */
@RunWith(RobolectricTestRunner::class)
class IAssistServiceDownloadTest {
    @Test
    fun downloadReachesEngineAccept() {
        val app = RuntimeEnvironment.getApplication()
        declareDownloader(app)
        analytics.core.PandoraRig.start(app)
        plugin.AppInfo.application = app
        val apk = File(app.cacheDir, "game.apk").apply { writeBytes(TestZips.zip(TestZips.apkEntries(5))) }
        val pkg = "com.test.game"
        val binder = GameDownloaderInteractorHolder(app, true, AssistCallHandler(app)).binder

        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken("com.meta.box.assist.library.service.IAssistService")
        data.writeInt(1)
        VAppData(7L, pkg, "Game", null, apk.length(), apk.toURI().toString(), null, 0L, null).writeToParcel(data, 0)
        data.writeInt(0)
        data.writeInt(1)
        data.setDataPosition(0)
        assertTrue(binder.transact(2, data, reply, 0))
        reply.setDataPosition(0)
        reply.readException()
        assertEquals(1, reply.readInt())

        val deadline = System.currentTimeMillis() + 20_000
        while (!KernelHolder.kernel.isAppInstalled(pkg) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(KernelHolder.kernel.isAppInstalled(pkg))
    }
}
