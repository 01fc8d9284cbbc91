/*
 * Reads toggles through HostRig's host double, each answered by its own path. The first test shows
 * that two keys keep separate values; the second shows that an unparsable boolean falls back to
 * the default on every read.
 */
package toggle

import com.meta.box.assist.HostRig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The started app's toggles come from the host by key: two keys read back each its own value. */
@RunWith(RobolectricTestRunner::class)
class PandoraToggleTest {
    @Test
    fun eachKeyReadsItsOwnValue() {
        val host = HostRig.install()
        host.put("pandoraToggle/0?key=toggle_a", HostRig.result(200, "7"))
        host.put("pandoraToggle/0?key=toggle_b", HostRig.result(200, "9"))
        assertEquals(7, PandoraToggle.getToggle("toggle_a", 1))
        assertEquals(9, PandoraToggle.getToggle("toggle_b", 1))
    }

    @Test
    fun unparsableBooleanReadsAsDefaultEveryTime() {
        val host = HostRig.install()
        host.put("pandoraToggle/4?key=toggle_c", HostRig.result(200, "yes"))
        assertEquals(true, PandoraToggle.getToggle("toggle_c", true))
        // Read a second time: this call must also return the default, not a value kept from the
        // first read.
        assertEquals(true, PandoraToggle.getToggle("toggle_c", true))
    }
}
