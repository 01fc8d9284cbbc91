package app.startup2

import android.app.ActivityManager
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Process
import app.di.DeviceInfo
import app.host.provider.HostDataProvider
import app.kvstore.KvStores
import app.runtime.AutoTestState
import app.runtime.DevEnvLabel
import brilaria.delegate.GameInstallHelper
import com.meta.box.assist.HostRig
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupProjectsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun attachContextReadsHostDeviceDataAndStartsEngine() {
        val host = HostRig.install()
        host.put("device", ContentValues().apply {
            put("onlyId", "only-7"); put("smId", "sm-7"); put("imei", "imei-7"); put("androidId", "aid-7"); put("oaid", "oaid-7")
        })
        host.put("installation", ContentValues().apply {
            put("installationId", "inst-7"); put("channelId", "ch-7"); put("apkChannelId", "apk-7"); put("metaTracking", "tr-7")
            put("metaVerseVersion", "1.0"); put("superGameId", 42L); put("metaVerseEngineVersion", "2.0")
        })
        val info = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null)
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(info))

        AppStartup(app).startup()

        assertEquals("only-7", HostDataProvider.getDeviceData().onlyId)
        assertEquals("oaid-7", HostDataProvider.getStore().idStore.deviceData!!.oaid)
        assertTrue(GameInstallHelper.isBrilaRiaReady())
        // DeviceInfo, a Koin bean, reads the host's rows when first resolved.
        val deviceInfo = GlobalContext.get().get<DeviceInfo>()
        assertEquals(42L, deviceInfo.superGameId)
        assertEquals("${Build.BRAND} ${Build.MODEL}", deviceInfo.brandModel)
        assertEquals("ch-7", DeviceInfo.channelId())
        assertEquals("oaid-7", DeviceInfo.oaid())
        assertEquals("tr-7", deviceInfo.metaTracking)
        assertEquals("2.0", DeviceInfo.metaVerseEngineVersion())
    }

    @Test
    fun engineValuesComeFromProcessAndDeveloperStore() {
        val env = EnvInitHandler(AutoTestState(app))
        assertEquals(false, env("IS_AUTO_TEST"))
        assertSame(app, env("MY_APPLICATION"))
        val devEnv = GlobalContext.get().get<KvStores>().developerStore.getDevEnvType().name.lowercase()
        assertEquals(devEnv, ValueGetHandler(DevEnvLabel())("getGameAdH4xReqType"))
    }
}
