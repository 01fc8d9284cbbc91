/*
 * Checks what the startup projects set up. With the HostFirst shadow, attachment reads the host's
 * device rows into HostDataProvider and the id store and gets the engine ready, and DeviceInfo
 * reads its values when Koin first resolves it. The engine handlers answer named keys:
 * EnvInitHandler from the process's auto-test state and the application, and ValueGetHandler from
 * the developer store's environment type.
 */
package app.startup2

import android.app.Application
import android.os.Build
import app.di.DeviceInfo
import app.host.provider.HostDataProvider
import app.kvstore.KvStores
import app.runtime.AutoTestState
import app.runtime.DevEnvLabel
import brilaria.delegate.GameInstallHelper
import com.meta.box.assist.HostFirst
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StartupProjectsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    @Config(shadows = [HostFirst::class])
    fun attachContextReadsHostDeviceDataAndStartsEngine() {
        assertEquals("start-only-id", HostDataProvider.getDeviceData().onlyId)
        assertEquals("start-oaid", HostDataProvider.getStore().idStore.deviceData!!.oaid)
        assertTrue(GameInstallHelper.isBrilaRiaReady())
        // DeviceInfo, a Koin bean, reads the host's rows when first resolved.
        val deviceInfo = GlobalContext.get().get<DeviceInfo>()
        assertEquals(7L, deviceInfo.superGameId)
        // brandModel joins Build.BRAND and Build.MODEL with one space.
        assertEquals("${Build.BRAND} ${Build.MODEL}", deviceInfo.brandModel)
        assertEquals("start-channel", DeviceInfo.channelId())
        assertEquals("start-oaid", DeviceInfo.oaid())
        assertEquals("start-tracking", deviceInfo.metaTracking)
        assertEquals("start-engine", DeviceInfo.metaVerseEngineVersion())
    }

    @Test
    fun engineValuesComeFromProcessAndDeveloperStore() {
        val env = EnvInitHandler(AutoTestState(app))
        // The test runs in the main process, not an auto-test one, so IS_AUTO_TEST answers false.
        assertEquals(false, env("IS_AUTO_TEST"))
        assertSame(app, env("MY_APPLICATION"))
        val devEnv = GlobalContext.get().get<KvStores>().developerStore.getDevEnvType().name.lowercase()
        // The answer equals the lower-cased name of the developer store's environment type,
        // whatever that type is.
        assertEquals(devEnv, ValueGetHandler(DevEnvLabel())("getGameAdH4xReqType"))
    }
}
