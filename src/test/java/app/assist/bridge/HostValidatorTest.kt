/*
 * Checks HostValidator against the packages HostRig installs: with the host installed and signed
 * as HostRig signs it by default, both checks pass, and with nothing installed both fail.
 */
package app.assist.bridge

import com.meta.box.assist.HostRig
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostValidatorTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun hostSignedWithOwnCertificateIsAccepted() {
        HostRig.install()
        assertTrue(HostValidator.isHostInstalled(app))
        assertTrue(HostValidator.checkHostSignature(app))
    }

    @Test
    fun missingHostIsRefused() {
        assertFalse(HostValidator.isHostInstalled(app))
        assertFalse(HostValidator.checkHostSignature(app))
    }
}
