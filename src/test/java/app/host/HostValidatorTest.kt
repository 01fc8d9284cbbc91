package app.host

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostValidatorTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(app.packageManager)

    @After
    fun tearDown() {
        stopKoin()
    }

    @Suppress("DEPRECATION")
    private fun installHost(signature: String) {
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("cafe01"))
        pm.installPackage(PackageInfo().apply {
            packageName = "com.meta.box"
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.meta.box"
                metaData = Bundle().apply {
                    putInt("host_version_code", 5400000)
                    putString("host_version_name", "5.40.0")
                }
            }
        })
    }

    @Test
    fun hostMustBeInstalledAndSignedLikeThisApp() {
        assertFalse(HostValidator.isHostInstalled(app))
        assertFalse(HostValidator.isHostSupported(app))
        installHost("cafe01")
        assertTrue(HostValidator.isHostInstalled(app))
        assertTrue(HostValidator.isHostSupported(app))
    }

    @Test
    fun hostWithAnotherSignatureIsNotSupported() {
        installHost("beef02")
        assertTrue(HostValidator.isHostInstalled(app))
        assertFalse(HostValidator.isHostSupported(app))
    }
}
