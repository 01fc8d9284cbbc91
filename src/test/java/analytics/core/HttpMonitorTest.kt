/*
 * Drives the core's network tasks directly and reads two results: the response-time monitor's
 * per-URL counts and the reports on the monitor endpoint. Two successful tasks on one path with
 * different queries count under one URL entry. A 404 task is reported as pandora_http_biz_code,
 * and the 200 path shows up in no report.
 */
package analytics.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** SDK requests are timed per URL, and error codes go to the monitor endpoint at once. */
@RunWith(RobolectricTestRunner::class)
class HttpMonitorTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    @Test
    fun responseTimesAggregateAndErrorsUpload() {
        val core = PandoraRig.start(RuntimeEnvironment.getApplication())
        val url = "http://127.0.0.1/monitored/path"
        // The query differs on each try, yet both tries must add to the entry for url without its
        // query.
        repeat(2) { core.createNetworkTask("$url?try=$it").apply { start(); finish(200) } }
        val stats = core.monitorHandler.httpResponseTimeMonitor
        // eventMap is read only while holding the monitor's lock.
        assertTrue(PandoraRig.await { stats.lock.lock(); try { stats.eventMap[url]?.count == 2L } finally { stats.lock.unlock() } })

        core.createNetworkTask("http://127.0.0.1/monitored/broken").apply { start(); finish(404) }
        // The first few are uploaded at once, later ones with the next upload round.
        assertTrue(PandoraRig.await(35000) {
            PandoraRig.server.requests("/rt/com.meta.box/bG9nX21vbml0b3IK").any { "monitored/broken" in it.body && "\"code\":404" in it.body }
        })
        assertEquals(0, PandoraRig.server.requests("/rt/com.meta.box/bG9nX21vbml0b3IK").count { "monitored/path" in it.body })
        val report = PandoraRig.server.requests("/rt/com.meta.box/bG9nX21vbml0b3IK").first { "monitored/broken" in it.body }.body
        assertTrue(report, "\"pd_kind\":\"pandora_http_biz_code\"" in report)
        assertFalse(report, "pandora_http_request_error" in report)
    }
}
