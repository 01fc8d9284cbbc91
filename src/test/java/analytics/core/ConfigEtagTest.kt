/*
 * Builds a second ConfigRepository over a store of its own and checks the ETag round trip. A fetch
 * stores key_etag, the next getAndUpdateConfig sends it as if-none-match, and the server's answer
 * for an unchanged config still leaves the blocked kind list in place. A new repository over the
 * same store then has that config from the store.
 */
package analytics.core

import app.config.ConfigRepository
import app.net.MmkvStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The SDK config is fetched with its ETag, answered 304 while unchanged, and restored from the store. */
@RunWith(RobolectricTestRunner::class)
class ConfigEtagTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    @Test
    fun unchangedConfigIsNotModifiedAndStoredCopyIsRestored() {
        val app = RuntimeEnvironment.getApplication()
        val core = PandoraRig.start(app)
        val store = MmkvStorage(app, "etag_test")
        val repository = ConfigRepository(store, core.monitor!!.api!!, core.monitor!!.tracker!!)
        val server = PandoraRig.server
        val path = "/pandora/v1/getConfig"
        // Counts the app's own earlier config requests, so that only this test's requests are
        // looked at below.
        val before = server.requests(path).size

        runBlocking { repository.fetchConfig() }
        val etag = store.getString("key_etag")
        assertTrue(etag.isNotEmpty())
        val again = runBlocking { repository.getAndUpdateConfig(core.commonParams.let { core.monitor!!.tracker!!.buildCommonParams().toJsonObj() }) }
        val requests = server.requests(path).drop(before)
        // The last request is the getAndUpdateConfig call, and it must carry the ETag that the
        // first fetch stored.
        assertEquals(etag, requests.last().headers["if-none-match"])
        assertEquals(setOf("blocked_kind"), again?.black_kind_list)

        // Built fresh, this repository has only the store to read from.
        assertEquals(setOf("blocked_kind"), ConfigRepository(store, core.monitor!!.api!!, core.monitor!!.tracker!!).config?.black_kind_list)
    }
}
