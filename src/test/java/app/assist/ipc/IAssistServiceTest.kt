/*
 * Sends the service's remaining codes as raw parcels and checks both the binder replies and the
 * state that HostAssist.getClient() keeps. Codes 1 and 5 store or remove a host server binder and
 * a download callback under the int written first. Codes 16 and 17 install from the download file
 * and from a Uri, and each result reaches a HostAssistCallback. The query and clean-up codes then
 * run in one sequence, so each step sees the games and files that the earlier steps left behind.
 */
package app.assist.ipc

import android.net.Uri
import android.os.Bundle
import app.assist.ipc.HostCalls.call
import app.download.GameDownloaderInteractor
import assist.provider.HostAssist
import com.meta.box.assist.HostRig
import com.meta.box.function.assist.bridge.HostAssistCallback
import com.meta.box.function.assist.bridge.HostDownloadCallback
import com.meta.box.function.assist.bridge.HostMainServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** IAssistService codes 1, 5-21 through the Stub, written as the host's proxy writes them. */
@RunWith(RobolectricTestRunner::class)
class IAssistServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() = HostCalls.reset()

    @Test
    fun hostServerAndDownloadCallbackAreKeptAndDropped() {
        HostRig.install()
        val client = HostCalls.client()
        val server = HostMainServer()
        val callback = HostDownloadCallback()
        // Codes 1 and 5 share a layout: a key, the host package, a flag, then the binder. Both
        // reply 1 when the binder is stored under key 7.
        assertEquals(1, client.call(1) { writeInt(7); writeString("com.meta.box"); writeInt(1); writeStrongBinder(server) }.readInt())
        assertEquals(1, client.call(5) { writeInt(7); writeString("com.meta.box"); writeInt(1); writeStrongBinder(callback) }.readInt())
        // Delivery to the host server is polled with await rather than checked straight away.
        HostAssist.getClient().dispatchOnHostMainProcess("hello", Bundle().apply { putInt("n", 1) })
        assertTrue(HostCalls.await { server.messages.any { it.first == "hello" && it.second?.getInt("n") == 1 } })
        // The stored entry is a pair whose first element wraps the callback, so its binder is the
        // same object that was sent.
        assertTrue(HostAssist.getClient().callbacks[7]?.first?.asBinder() === callback)
        // a null binder removes the entry
        client.call(1) { writeInt(7); writeString("com.meta.box"); writeInt(1); writeStrongBinder(null) }
        client.call(5) { writeInt(7); writeString("com.meta.box"); writeInt(1); writeStrongBinder(null) }
        assertNull(HostAssist.getClient().hostServers[7])
        assertNull(HostAssist.getClient().callbacks[7])
    }

    @Test
    fun installsByFileAndUriThenManagesTheGames() {
        HostRig.install()
        val client = HostCalls.client()
        val result = HostAssistCallback()
        // The file path is built from the same package, version and string that code 16 sends
        // next, so the service finds the APK written here.
        GameDownloaderInteractor.apkFile("com.test.game", 1, "3").apply { parentFile!!.mkdirs(); writeBytes(HostCalls.apk("com.test.game")) }
        client.call(16) { writeString("com.test.game"); writeLong(1); writeString("3"); writeStrongBinder(result) }
        // one install at a time: a forced task takes the queue from the running one
        assertTrue(HostCalls.await { result.received.size == 1 })
        val uriFile = File(app.cacheDir, "two.apk").apply { writeBytes(HostCalls.apk("com.test.two2", 8)) }
        // The 1 before the Uri is its presence flag; the later call writes 0 and no Uri, which
        // reports "installByUri 0 null 0".
        client.call(17) { writeString("com.test.two2"); writeLong(2); writeInt(1); Uri.fromFile(uriFile).writeToParcel(this, 0); writeStrongBinder(result) }
        assertTrue(HostCalls.await { result.received.size == 2 })
        client.call(17) { writeString("com.test.none"); writeLong(3); writeInt(0); writeStrongBinder(result) }
        // Results arrive in call order, and only the call without a Uri answers 0.
        assertEquals(listOf("installUpdate 1 null 0", "installByUri 1 null 0", "installByUri 0 null 0"), result.received)

        fun installed(pkg: String) = client.call(14) { writeString(pkg) }.readInt() == 1
        // Codes 18, 19 and 20 each take a package and a long and answer a long size.
        fun size(code: Int, pkg: String) = client.call(code) { writeString(pkg); writeLong(1) }.readLong()
        assertTrue(installed("com.test.game"))
        assertFalse(installed("com.test.unknown"))
        // The list is sorted before comparing because the order of code 15's answer is not
        // asserted.
        assertEquals(listOf("com.test.game", "com.test.two2"), client.call(15) {}.createStringArrayList()!!.sorted())
        // code 21 maps the game's own path into the engine; an unknown game has none
        val save = File(client.call(21) { writeString("/data/data/com.test.game/files/save.dat") }.readString()!!)
        save.apply { parentFile!!.mkdirs(); writeText("level") }
        // The save file's parent is files and its grandparent is the game's data root, so
        // cache/c.tmp sits beside files.
        File(save.parentFile!!.parentFile, "cache/c.tmp").apply { parentFile!!.mkdirs(); writeText("cache") }
        assertNull(client.call(21) { writeString("/data/data/com.test.unknown/files/save.dat") }.readString())
        assertEquals(0L, size(18, "com.test.game"))
        assertTrue(size(19, "com.test.game") > 0)
        // Code 20 counts both files: "level" is 5 bytes and "cache" is 5, so 10. Code 12 then
        // drops 5 of them, and code 11 drops the other 5.
        assertEquals(10L, size(20, "com.test.game"))
        client.call(12) { writeString("com.test.game") }
        assertEquals(5L, size(20, "com.test.game"))
        client.call(11) { writeString("com.test.game"); writeLong(1) }
        assertEquals(0L, size(20, "com.test.game"))
        client.call(10) { writeString("com.test.game"); writeLong(1) }
        assertEquals(0L, size(19, "com.test.game"))
        // Code 6 takes a package and an int flag and uninstalls the game, so code 14 then answers
        // 0.
        client.call(6) { writeString("com.test.game"); writeInt(1) }
        assertFalse(installed("com.test.game"))
        // 7 (protected launch proxy) and 9 delete all of a game's files; 8 uninstalls every game
        assertEquals(1, client.call(7) { writeString("com.test.unknown"); writeLong(4) }.readInt())
        client.call(9) { writeString("com.test.two2"); writeLong(2) }
        assertEquals(0L, size(19, "com.test.two2"))
        assertFalse(installed("com.test.two2"))
        assertEquals(1, client.call(13) {}.readInt())
        // After code 8, code 15 returns an empty list rather than null.
        assertEquals(1, client.call(8) { writeInt(1) }.readInt())
        assertEquals(emptyList<String>(), client.call(15) {}.createStringArrayList())
    }
}
