/*
 * Checks that UserAgentStore reads the user agent through UserAgentProvider, registered under the
 * app's package plus .pandora.useragent, and keeps it under key_user_agent in its own store. It
 * also checks that the started app's getConfig request carries the app key header and the common
 * parameters.
 */
package analytics.core

import app.net.MmkvStorage
import app.net.UserAgentStore
import com.meta.pandora.utils.UserAgentProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The user agent comes from the provider and is kept; requests carry the SDK headers. */
@RunWith(RobolectricTestRunner::class)
class CommonParamsAndUserAgentTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    @Test
    fun userAgentIsFetchedStoredAndSent() {
        val app = RuntimeEnvironment.getApplication()
        PandoraRig.start(app)
        Robolectric.setupContentProvider(UserAgentProvider::class.java, "${app.packageName}.pandora.useragent")
        // A store named for this test, so the stored agent is read back from it alone.
        val kv = MmkvStorage(app, "ua_test")

        val agent = UserAgentStore(app, kv).fetchUserAgent()
        assertTrue(!agent.isNullOrEmpty())
        assertEquals(agent, kv.getString("key_user_agent"))

        // The first config request is the one the app sent at start, which PandoraRig.start waited
        // for.
        val request = PandoraRig.server.requests("/pandora/v1/getConfig").first()
        assertEquals("com.meta.box", request.headers["x-mcs-appkey"])
        assertTrue("\"pd_sdk_version\":\"4.22.5\"" in request.body && "pd_package_name" in request.body)
    }
}
