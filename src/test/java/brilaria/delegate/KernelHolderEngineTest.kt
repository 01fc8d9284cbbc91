/*
 * Installs two packaged games into the engine through KernelHolder and checks what it answers
 * about them. It checks whether an apk's native libraries fit a given ABI and how a game's own
 * /data/data path maps to a file under the virtual user dir. It also checks that the data calls
 * keep and list the game's files. setUp uninstalls every game first, so each run starts with an
 * empty engine.
 */
package brilaria.delegate

import android.app.Application
import android.content.pm.Signature
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** KernelHolder's ABI check, path resolver and data calls on games installed in the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class KernelHolderEngineTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val signatures = arrayOf(Signature("3082"))

    @Before
    fun setUp() {
        KernelHolder.kernel.uninstallAll(true)
    }

    /** Puts a downloaded apk where the downloader leaves it: virtual/data/app/<pkg>/base.apk. */
    private fun download(pkg: String, vararg libs: String): File {
        // The zip holds a manifest entry whose bytes are the package name, plus a one-byte entry
        // for each library path given.
        val apk = File(app.applicationInfo.dataDir, "virtual/data/app/$pkg/base.apk")
        apk.parentFile!!.mkdirs()
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml")); zip.write(pkg.toByteArray()); zip.closeEntry()
            libs.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(1); zip.closeEntry() }
        }
        return apk
    }

    @Test
    fun abiCheckPathResolverAndDeleteKeepingUserData() {
        download("com.game.one", "lib/armeabi-v7a/libgame.so"); download("com.game.two")
        KernelHolder.instance.virtualCore().accept("com.game.one", signatures)
        KernelHolder.instance.virtualCore().accept("com.game.two", signatures)
        // ABI check on the installed apk
        assertTrue(KernelHolder.matchesAbi("com.game.one", "armeabi-v7a"))
        assertFalse(KernelHolder.matchesAbi("com.game.one", "arm64-v8a"))
        // com.game.two ships no native libraries and fits any ABI. com.game.one has only
        // armeabi-v7a and so fails arm64-v8a.
        assertTrue(KernelHolder.matchesAbi("com.game.two", "arm64-v8a"))
        assertFalse(KernelHolder.matchesAbi("com.game.unknown", "armeabi-v7a"))

        // user data survives deleteAppButSaveUserData, and the resolver maps the game's own paths
        val save = File(app.applicationInfo.dataDir, "virtual/data/user/0/com.game.one/files/save.dat").apply { parentFile!!.mkdirs(); writeText("lvl") }
        assertEquals(save, KernelHolder.resolver().resolve("/data/data/com.game.one/files/save.dat"))
        // A package the engine does not know resolves to null rather than to a path.
        assertNull(KernelHolder.resolver().resolve("/data/data/com.game.unknown/files/save.dat"))
        // on must return true and leave save.dat in place, since getAppDataFiles then lists
        // exactly that one file.
        assertTrue(runBlocking { KernelHolder.on("com.game.one") })
        assertEquals(listOf(save.absolutePath), runBlocking { KernelHolder.getAppDataFiles("com.game.one") })
    }
}
