/*
 * Calls AssistApi, taken from Koin, against the local server and reads the monitor reports the
 * server gets on /log/monitor, each body being a URL-encoded JSON list after log=. A 500 from the
 * token path and an 800 ms answer from the ad-pass path must be reported as err_500 and
 * err_timeout with count 1, and the fast playtime call not at all. Four more errors over two 60 s
 * steps of the monitor's looper then bring one report with count 2.
 */
package api.monitor

import analytics.core.PandoraRig
import app.api.AssistApi
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.time.Duration

/** AssistApi's calls through the started app's client: a 500 and a slow answer reach the server as monitor reports, a fast 200 none. */
@RunWith(RobolectricTestRunner::class)
class ApiMonitorTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    @Test
    fun errorAndSlowCallsAreReported() = runBlocking {
        val server = PandoraRig.server
        server.fail("/auth/v1/combine/token/request", 5)
        server.handle("/member/v2/config/ad/pass") { Thread.sleep(800); arrayOf(200, """{"code":200,"message":""}""") }
        val api = GlobalContext.get().get<AssistApi>()
        api.syncPlaytime("u-1", "1", 5, "com.test.game", "c", 1, "s-1")
        runCatching { api.getCombineToken(mapOf("gameId" to 42L)) }
        api.getAdPassConfig()

        // Gson reads the numbers as doubles, which is why the expected maps use 1.0 and 2.0.
        fun reports() = server.requests("/log/monitor").flatMap { Gson().fromJson(URLDecoder.decode(it.body.removePrefix("log="), "UTF-8"), List::class.java) }
        val base = server.address()
        val error = mapOf("kind" to "err_500", "url" to "$base/auth/v1/combine/token/request", "count" to 1.0)
        val slow = mapOf("kind" to "err_timeout", "url" to "$base/member/v2/config/ad/pass", "count" to 1.0)
        assertTrue(PandoraRig.await { reports().containsAll(listOf(error, slow)) })
        assertTrue(reports().none { "playtime" in it.toString() })

        // Past the first three, errors are counted and go in one batch every 60 s, after the first flush too.
        val looper = shadowOf(GlobalContext.get().get<ApiMonitor>().handler.looper)
        suspend fun error() = runCatching { api.getCombineToken(mapOf("gameId" to 42L)) }
        // The earlier token error was the first, and these two make three, all sent at once. Only
        // the two after the first 60 s step are counted, and they are flushed together with count
        // 2.
        repeat(2) { error() }
        looper.idleFor(Duration.ofSeconds(60))
        repeat(2) { error() }
        looper.idleFor(Duration.ofSeconds(60))
        assertTrue(PandoraRig.await { error + ("count" to 2.0) in reports() })
    }
}
