/*
 * Drives the assist service and two content providers the way outside callers reach them. The
 * service is created and bound, then the "cpenv" and "sdkinvoker" providers are queried through
 * the content resolver. The environment answers follow the developer store's KEY_CUR_DEV_ENV_TYPE
 * value. The version answers follow the buildConfig values put on the host, which BuildConfigInit
 * has to read before the sdkinvoker calls are made.
 */
package com.meta.box.assist.function.bridge

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import analytics.core.Pandora
import app.assist.ipc.HostCalls
import app.host.provider.BuildConfigInit
import app.kvstore.KvStores
import com.meta.box.assist.HostRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The service the host binds, and the providers the game SDK asks for the environment and the host's version. */
@RunWith(RobolectricTestRunner::class)
class AssistServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Clears HostCalls after each test so that one test's recorded calls do not leak into the
     * next.
     */
    @After
    fun reset() = HostCalls.reset()

    /**
     * Every provider here shares the authority prefix "com.meta.box.assist64.provider.", and only
     * the suffix picks the provider.
     */
    private fun call(authority: String, method: String) = app.contentResolver.call(Uri.parse("content://com.meta.box.assist64.provider.$authority"), method, null, null)

    @Test
    fun serviceBindsAndProvidersAnswer() {
        val host = HostRig.install()
        val service = Robolectric.buildService(AssistService::class.java).create().get()
        assertTrue(service.onBind(Intent(app, AssistService::class.java)).isBinderAlive)
        // The start event is not checked once but polled for. HostCalls.await retries until some
        // row among the first 100 Pandora events has params mentioning service_start.
        assertTrue(HostCalls.await { Pandora.core.eventDataDao.getEventDataList(100).any { "service_start" in it.params.orEmpty() } })

        // With no developer override the env is reported as code 2 and name "online". After "Test"
        // is written into the developer store, the same calls give 0 and "test", and an unknown
        // method yields null.
        assertEquals(2, call("cpenv", "getCurrentEnv")!!.getInt("currentEnv"))
        assertEquals("online", call("cpenv", "getCurrentEnvironment")!!.getString("currentEnv"))
        GlobalContext.get().get<KvStores>().developerStore.getMmkv().putString("KEY_CUR_DEV_ENV_TYPE", "Test")
        assertEquals(0, call("cpenv", "getCurrentEnv")!!.getInt("currentEnv"))
        assertEquals("test", call("cpenv", "getCurrentEnvironment")!!.getString("currentEnv"))
        assertNull(call("cpenv", "getOther"))

        // These are the build-config values the host side publishes. The version fields are what
        // sdkinvoker hands back below.
        host.put("buildConfig", ContentValues().apply {
            put("envType", "Online"); put("baseUrl", "http://127.0.0.1:1/"); put("isLogEnable", 0); put("isDownloadFullLib", 0)
            put("isShowEvent", 0); put("isShowCrash", 0); put("metaVersionName", "5.40.0"); put("metaVersionCode", 5400000)
            put("realVersionName", "5.40.0"); put("realVersionCode", 5400000)
        })
        // what the start's BuildConfigAction reads when the host is there before the app
        BuildConfigInit(app)()
        // The API mode comes back as "token", and the version code and name equal the 5400000 and
        // "5.40.0" put above.
        assertEquals("token", call("sdkinvoker", "getApiMode")!!.getString("mode"))
        assertEquals(5400000, call("sdkinvoker", "getMetaAppVersionCode")!!.getInt("appVersionCode"))
        assertEquals("5.40.0", call("sdkinvoker", "getMetaAppVersionName")!!.getString("appVersionName"))
        assertNull(call("sdkinvoker", "getOther"))
    }
}
