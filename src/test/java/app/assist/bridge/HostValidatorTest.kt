package app.assist.bridge

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HostValidatorTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val own = Signature("30820122300d")

    private fun installHost(vararg signatures: Signature) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(own)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.meta.box"
            this.signatures = arrayOf(*signatures)
        })
    }

    @Test
    fun hostSignedWithOwnCertificateIsAccepted() {
        installHost(own)
        assertTrue(HostValidator.isHostInstalled(app))
        assertTrue(HostValidator.checkHostSignature(app))
    }

    @Test
    fun hostWithAnotherSignatureIsRefused() {
        installHost(Signature("30820122aaaa"))
        assertTrue(HostValidator.isHostInstalled(app))
        assertFalse(HostValidator.checkHostSignature(app))
    }

    @Test
    fun missingHostIsRefused() {
        assertFalse(HostValidator.isHostInstalled(app))
        assertFalse(HostValidator.checkHostSignature(app))
    }
}
