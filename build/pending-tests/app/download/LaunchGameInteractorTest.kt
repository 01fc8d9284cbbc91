package app.download

import android.content.pm.Signature
import brilaria.delegate.KernelHolder
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.TestZips
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The host's launch check: a game the engine accepted starts, an unknown one does not. */
@RunWith(RobolectricTestRunner::class)
class LaunchGameInteractorTest {
    @Test
    fun launchesOnlyAcceptedGames() {
        val app = RuntimeEnvironment.getApplication()
        val pkg = "com.test.launch"
        File(app.applicationInfo.dataDir, "virtual/data/app/$pkg/base.apk").apply { parentFile!!.mkdirs() }
            .writeBytes(TestZips.zip(TestZips.apkEntries(3)))
        assertFalse(LaunchGameInteractor.canLaunchGame("com.test.unknown", null))
        assertTrue(KernelHolder.instance.virtualCore().accept(pkg, arrayOf(Signature("cafe01"))))
        assertTrue(LaunchGameInteractor.canLaunchGame(pkg, null))
    }
}
