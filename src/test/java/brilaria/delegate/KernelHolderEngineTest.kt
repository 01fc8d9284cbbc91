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

/** Install, launch and manage games through KernelHolder against the engine stand-in. */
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
        val apk = File(app.applicationInfo.dataDir, "virtual/data/app/$pkg/base.apk")
        apk.parentFile!!.mkdirs()
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml")); zip.write(pkg.toByteArray()); zip.closeEntry()
            libs.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(1); zip.closeEntry() }
        }
        return apk
    }

    @Test
    fun installAcceptsRealApksAndRefusesWithCause() {
        val installer = KernelHolder.instance.virtualCore()
        download("com.game.one", "lib/armeabi-v7a/libgame.so")
        download("com.game.two")
        assertTrue(installer.accept("com.game.one", signatures))
        assertTrue(installer.accept("com.game.two", signatures))
        assertTrue(KernelHolder.isInstalled("com.game.one"))
        assertEquals(listOf("com.game.one", "com.game.two"), KernelHolder.kernel.getInstalledAppPackageNames())
        // not an apk: cause 2; no signatures: cause 4
        File(app.applicationInfo.dataDir, "virtual/data/app/com.game.bad/base.apk").apply { parentFile!!.mkdirs(); writeText("junk") }
        assertFalse(installer.accept("com.game.bad", signatures))
        assertEquals(2, installer.acceptFailureCause())
        download("com.game.three")
        assertFalse(installer.accept("com.game.three", emptyArray()))
        assertEquals(4, installer.acceptFailureCause())
        assertFalse(KernelHolder.isInstalled("com.game.three"))
        // ABI check on the installed apk
        assertTrue(KernelHolder.matchesAbi("com.game.one", "armeabi-v7a"))
        assertFalse(KernelHolder.matchesAbi("com.game.one", "arm64-v8a"))
        assertTrue(KernelHolder.matchesAbi("com.game.two", "arm64-v8a"))
        assertFalse(KernelHolder.matchesAbi("com.game.unknown", "armeabi-v7a"))
    }

    @Test
    fun launchResumeKillAndDelete() {
        download("com.game.one"); download("com.game.two")
        KernelHolder.instance.virtualCore().accept("com.game.one", signatures)
        KernelHolder.instance.virtualCore().accept("com.game.two", signatures)
        val kernel = KernelHolder.kernel
        assertFalse(kernel.resumeOrLaunchApp("com.game.one"))
        assertEquals(0, kernel.launchApp("com.game.one", "normal"))
        assertEquals(0, kernel.launchApp("com.game.two", "normal"))
        assertEquals(-1, kernel.launchApp("com.game.unknown", "normal"))
        assertTrue(kernel.isAppActive("com.game.one"))
        assertTrue(kernel.resumeOrLaunchApp("com.game.one"))
        kernel.killApp("com.game.one")
        assertFalse(kernel.isAppActive("com.game.one"))
        MetaDelegates.activityDelegateProvider.value.killAllApps()
        assertFalse(kernel.isAppActive("com.game.two"))

        // user data survives deleteAppButSaveUserData, and the resolver maps the game's own paths
        val save = File(app.applicationInfo.dataDir, "virtual/data/user/0/com.game.one/files/save.dat").apply { parentFile!!.mkdirs(); writeText("lvl") }
        assertEquals(save, KernelHolder.resolver().resolve("/data/data/com.game.one/files/save.dat"))
        assertNull(KernelHolder.resolver().resolve("/data/data/com.game.unknown/files/save.dat"))
        assertTrue(runBlocking { KernelHolder.on("com.game.one") })
        assertFalse(KernelHolder.isInstalled("com.game.one"))
        assertEquals(listOf(save.absolutePath), runBlocking { KernelHolder.getAppDataFiles("com.game.one") })
        assertFalse(runBlocking { KernelHolder.on("com.game.unknown") })
        kernel.uninstallOrDelete("com.game.two", true)
        assertEquals(emptyList<String>(), kernel.getInstalledAppPackageNames())
    }
}
