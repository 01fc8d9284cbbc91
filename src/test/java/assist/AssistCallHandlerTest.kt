package assist

import android.os.Bundle
import android.os.Parcel
import app.assist.GameDownloaderInteractorHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import app.download.declareDownloader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's call (code 22) through the Stub is answered by AssistCallHandler. */
@RunWith(RobolectricTestRunner::class)
class AssistCallHandlerTest {
    @Test
    fun isDownloadingAnswers() {
        val app = RuntimeEnvironment.getApplication()
        declareDownloader(app)
        val binder = GameDownloaderInteractorHolder(app, true, AssistCallHandler(app)).binder
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken("com.meta.box.assist.library.service.IAssistService")
        data.writeString("isDownloading")
        data.writeInt(0)
        data.writeString("com.not.queued")
        data.writeInt(0)
        data.setDataPosition(0)
        binder.transact(22, data, reply, 0)
        reply.setDataPosition(0)
        reply.readException()
        assertEquals(1, reply.readInt())
        val result = Bundle.CREATOR.createFromParcel(reply)
        assertFalse(result.getBoolean("metaapp_assist_boolean_extras_key", true))
    }
}
