/*
 * Drives the host's binder call with code 22 against a game installed in the engine. The game's
 * user files are zipped and exposed as a FileProvider content URI, and a zip handed back is
 * unpacked over the data dir. The handle helper writes the call's parcel and reads the reply. The
 * test needs HostRig installed first, and HostCalls is reset after each run.
 */
package assist

import android.content.pm.Signature
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import app.assist.ipc.HostCalls
import app.assist.ipc.HostCalls.call
import brilaria.delegate.KernelHolder
import com.meta.box.assist.HostRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** The host's call (code 22) answered by AssistCallHandler: a game's data exported through the FileProvider and saved back. */
@RunWith(RobolectricTestRunner::class)
class AssistCallHandlerTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() = HostCalls.reset()

    /**
     * Writes the method name, an int 0 and the package, then 0 for no extras or 1 followed by the
     * parceled bundle. The reply's leading int tells whether a Bundle follows, and 0 gives null.
     */
    private fun IBinder.handle(method: String, pkg: String, extras: Bundle? = null) = call(22) {
        writeString(method); writeInt(0); writeString(pkg)
        if (extras == null) writeInt(0) else { writeInt(1); extras.writeToParcel(this, 0) }
    }.let { if (it.readInt() == 0) null else Bundle.CREATOR.createFromParcel(it) }

    @Test
    fun appDataIsExportedThroughTheFileProviderAndSavedBack() {
        HostRig.install()
        val client = HostCalls.client()
        // The apk is put where downloads are left, virtual/data/app/<pkg>/base.apk, before accept
        // installs the package. The signature passed to accept is the same one HostRig gives this
        // app.
        File(app.applicationInfo.dataDir, "virtual/data/app/com.test.game/base.apk").apply { parentFile!!.mkdirs() }
            .writeBytes(HostCalls.apk("com.test.game"))
        assertTrue(KernelHolder.instance.virtualCore().accept("com.test.game", arrayOf(Signature("cafe01"))))
        val save = File(app.applicationInfo.dataDir, "virtual/data/user/0/com.test.game/files/save.dat").apply { parentFile!!.mkdirs(); writeText("level 3") }

        val uri = client.handle("getAppDataFileUri", "com.test.game")!!.getParcelable<Uri>("metaapp_assist_uri_key")!!
        assertEquals("content://com.meta.box.assist64.fileprovider/tr_app_data/com.test.game.zip", uri.toString())
        // The zip holds only the game's user files, each named by its path under the data dir, so
        // the apk is not among the entries.
        val names = ZipInputStream(app.contentResolver.openInputStream(uri)!!).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertEquals(listOf("virtual/data/user/0/com.test.game/files/save.dat"), names)
        // A package the engine does not have gets no Bundle at all.
        assertNull(client.handle("getAppDataFileUri", "com.test.unknown"))

        // the host hands the zip back: the data is restored under the data dir
        save.writeText("level 1")
        // save.dat was set to "level 1" just above, so reading "level 3" afterwards shows the
        // zip's copy was written over it.
        val restored = client.handle("saveAppData", "com.test.game", Bundle().apply { putParcelable("metaapp_assist_uri_key", uri) })!!
        assertTrue(restored.getBoolean("metaapp_assist_boolean_extras_key"))
        assertEquals("level 3", save.readText())
        // an entry that climbs out of the data dir refuses the whole zip
        val slip = File(app.cacheDir, "slip.zip").apply {
            ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("../outside.txt")); it.write(1); it.closeEntry() }
        }
        val refused = client.handle("saveAppData", "com.test.game", Bundle().apply { putParcelable("metaapp_assist_uri_key", Uri.fromFile(slip)) })!!
        assertFalse(refused.getBoolean("metaapp_assist_boolean_extras_key", true))
        // The default of true in the getBoolean call above makes a missing key fail as well. The
        // file the entry names, one level above the data dir, must not exist afterwards.
        assertFalse(File(app.applicationInfo.dataDir).parentFile!!.resolve("outside.txt").exists())
    }
}
