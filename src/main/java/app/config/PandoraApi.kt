/*
 * Builds endpoint URLs from the environment hosts and app key, and sends every request as a POST
 * through post. post adds the common headers, drives an optional Monitor and records each request,
 * server error and failure on the analytics client. Exceptions are caught there, logged when debug
 * logging is on, and returned as null, which the boolean wrappers turn into false.
 */
package app.config

import analytics.core.AnalyticsCore
import analytics.core.EnvUrls
import app.net.ApiResponse
import app.net.HandlerState
import app.net.HeaderBuilder
import app.net.HttpRequester
import app.net.LogUtil
import kotlinx.serialization.json.JsonObject as Job
import monitor.Monitor

internal class PandoraApi(host: EnvUrls, val appKey: String, val abTestClient: AnalyticsCore) {
    companion object {
        val knownModules = setOf(
            "mw",
            "ad/ssp",
            "ad/dsp",
            "web/view",
            "mc",
            "intermodal",
            "inner/statistics",
        )
    }

    /**
     * Ends with a slash so postLog can append the log key directly.
     */
    val groupUrl = "${host.secondaryUrl}/$appKey/"
    val rtEventsUrl = "${host.tertiaryUrl}/$appKey/bG9nX21haW4K"

    val configUrl = "${host.primaryUrl}/v1/getConfig"
    val abConfigUrl = "${host.primaryUrl}/abtest/v4/getConfig"

    private val featureUrl = "${host.primaryUrl}/feature/v4/getConfig"
    val monitorUrl = "${host.fallbackUrl}/$appKey/bG9nX21vbml0b3IK"
    val joinUrl = "${host.primaryUrl}/abtest/v4/join"

    class RequestBuilder(
        private val body: Job,
        private val api: PandoraApi,
        private val extraHeaders: (HeaderBuilder.() -> Unit)?,
    ) : (HandlerState) -> Unit {
        /**
         * CommonHeaders writes the app key and country code, then runs extraHeaders, all before
         * the body is set.
         */
        override fun invoke(state: HandlerState) {
            CommonHeaders(api, extraHeaders)(state.store)
            state.body(body)
        }
    }

    suspend fun post(
        url: String,
        body: Job,
        monitor: Monitor? = null,
        reportSize: Boolean = false,
        extraHeaders: (HeaderBuilder.() -> Unit)? = null,
    ): ApiResponse? {
        monitor?.start()
        // Counted before sending, so each call is recorded even if it later throws.
        abTestClient.recordRequest(url)
        return try {
            val client = HttpRequester.lazyClient
            val ret = HttpRequester.post(url, RequestBuilder(body, this@PandoraApi, extraHeaders))
            monitor?.apply {
                if (reportSize) {
                    setResponseSize(ret.size)
                }
                finish(ret.code)
            }
            // A 5xx response is still returned and is additionally recorded as a server error: 503
            // is recorded and returned, while 404 is only returned.
            if (ret.code >= 500) {
                abTestClient.recordServerError(url)
            }
            ret
        } catch (e: Exception) {
            monitor?.apply {
                // Uses the exception's qualified class name, or "unknown" when there is none, as
                // for anonymous classes.
                reportError(e::class.qualifiedName ?: "unknown")
            }
            if (LogUtil.instance.isDebugEnabled()) {
                LogUtil.logger().info(LogUtil.tag, "$url request error:$e")
            }
            abTestClient.recordRequestError(url)
            null
        }
    }

    /** A config request: the params go as the body, the extra headers and the ETag as headers. */
    suspend fun get(
        url: String,
        params: Job,
        headers: (HeaderBuilder.() -> Unit)?,
        etag: (HeaderBuilder) -> Unit,
    ): ApiResponse? = post(url, params, abTestClient.createNetworkTask(url)) {
        // This lambda is post's extraHeaders, so caller headers and then the ETag follow the
        // common headers.
        headers?.invoke(this)
        etag(this)
    }

    suspend fun joinGroup(body: Job): Boolean {
        val ret = post(joinUrl, body, monitor = abTestClient.createNetworkTask(joinUrl))
        return ret?.status() == ApiResponse.Status.OK
    }

    /**
     * Send log to group
     */
    suspend fun postLog(logKey: String?, body: Job): Boolean {
        // A null or empty log key falls back to the default path segment, so logKey "" yields
        // groupUrl plus that default.
        val uri = "${groupUrl}${logKey?.takeIf { it.isNotEmpty() } ?: "bG9nX21haW4K"}"
        val monitor = abTestClient.createNetworkTask(uri)
        val ret = post(uri, body, monitor, reportSize = true)
        return ret?.status() == ApiResponse.Status.OK
    }

    suspend fun postRtEvents(body: Job): Boolean {
        val monitor = abTestClient.createNetworkTask(rtEventsUrl)
        val ret = post(rtEventsUrl, body, monitor)
        return ret?.status() == ApiResponse.Status.OK
    }

    suspend fun postMonitor(body: Job): Boolean {
        // No Monitor is passed, so monitor uploads are not tracked as network tasks.
        val ret = post(monitorUrl, body)
        return ret?.status() == ApiResponse.Status.OK
    }
}
