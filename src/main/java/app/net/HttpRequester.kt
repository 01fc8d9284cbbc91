/*
 * Executes blocking HTTP requests with a JSON Content-Type header and a resolved User-Agent, and
 * returns the status, protocol, ETag and body text as an HttpResponse. request sets the URL and
 * headers, then runs the caller's block on a fresh HandlerState to add headers and an optional
 * body. It then picks a client and executes the call on the current thread. With the HTTP/3 flag
 * on, a client loaded by reflection is built once under a lock and reused. With the flag off, or
 * after a failed load, the lazily built default client is used.
 */
package app.net

import android.content.Context
import analytics.core.Pandora
import analytics.core.PandoraFlags
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object HttpRequester {
    /**
     * Built on first access by ClientFactory; Kotlin's default lazy mode builds it only once, even
     * across threads.
     */
    internal val lazyClient: Lazy<OkHttpClient> = lazy(ClientFactory.instance)

    /**
     * Cached HTTP/3 client, read and written only inside synchronized(this); it stays null after a
     * failed load, so each later request tries again.
     */
    private var client: OkHttpClient? = null

    /**
     * Reads the keep-alive seconds from the cache with a default of 60; a stored 0 or -5 also
     * gives 60, while 120 stays 120.
     */
    private fun keepAliveSeconds(): Long {
        val duration = Pandora.cache.getLong("key_keep_alive_duration", 60)
        val keepAlive = if (duration > 0) duration else 60
        if (LogUtil.isDebug) {
            LogUtil.logger.warn(LogUtil.TAG, "http keepAlive:$keepAlive" + "s")
        }
        return keepAlive
    }

    /**
     * Delegates to request; the call is a POST only when the block sets a body, otherwise OkHttp's
     * default GET.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun post(url: String, block: HandlerState.() -> Unit): HttpResponse = request(url, block)

    fun request(
        url: String,
        block: HandlerState.() -> Unit
    ): HttpResponse {
        var requestBuilder = Request
            .Builder().url(url).header("Content-Type", "application/json")

        val userAgentStore = Pandora.store
        val loading = userAgentStore.loading
        var userAgent = userAgentStore.awaitUserAgent(false)
        // When no user agent is ready, the one caller that flips loading from false to true
        // fetches it (a null result becomes empty), and the others wait through
        // awaitUserAgent(true).
        if (userAgent.isEmpty()) {
            var acquired = false
            try {
                acquired = loading.compareAndSet(false, true)
                userAgent = if (!acquired) userAgentStore.awaitUserAgent(true) else
                    userAgentStore.fetchUserAgent().orEmpty()
            } finally {
                // Clears the flag only if this call set it, so a waiting caller never resets
                // another caller's fetch.
                if (acquired) loading.compareAndSet(true, false)
            }
        }

        requestBuilder
            .header("User-Agent", userAgent)

        val handlerState = HandlerState()
        block(handlerState)

        // Applied after User-Agent, so a block header with the same name replaces it.
        handlerState.store.headers.forEach { (key, value) ->
            requestBuilder.header(key, value)
        }

        // The body is the storage's toString() sent without a media type on the body itself; the
        // Content-Type header still says JSON.
        handlerState.storage?.let {
            requestBuilder = requestBuilder.post(
                it.toString().toRequestBody()
            )
        }

        val request = requestBuilder.build()

        @Suppress("ConstantConditionIf")
        val httpClient = if (PandoraFlags.isHttp3Enabled) {
            //build pandora cronet package
            synchronized(this) {
                if (client == null) {
                    try {
                        client = Class.forName("com.meta.pandora.cronet.CronetClientProvider")
                            .getMethod("get", Context::class.java)
                            .invoke(null, Pandora.context) as? OkHttpClient

                        if (client != null) {
                            if (LogUtil.isDebug) {
                                LogUtil.logger.warn(LogUtil.TAG, "create http3 client")
                            }
                            // Rebuilds the loaded client with the same five-connection pool,
                            // keep-alive and interceptor as the default client.
                            val builder = client!!.newBuilder().connectionPool(
                                ConnectionPool(
                                    5,
                                    keepAliveSeconds(), TimeUnit.SECONDS
                                )
                            ).addInterceptor(PluginHandler())
                            client = builder.build()
                        } else {
                            if (LogUtil.isDebug) {
                                LogUtil.logger.info(
                                    LogUtil.TAG,
                                    "not found cornet client"
                                )
                            }
                        }
                    } catch (e: Exception) {
                        if (LogUtil.isDebug) {
                            LogUtil.logger.info(
                                LogUtil.TAG,
                                "find cronet client error,make sure you implementation pandora-cronet:$e"
                            )
                        }
                        client = null
                    }
                }

                client ?: lazyClient.value
            }
        } else {
            lazyClient.value
        }

        val okResponse =
            httpClient.newCall(request).execute()

        // use closes the response once the body has been read fully into a string; protocol is
        // filled in only when HTTP/3 is enabled.
        return okResponse.use { response ->
            val etag = response.headers["ETag"]

            val body = response.body?.string()
            val protocol = if (PandoraFlags.isHttp3Enabled) response.protocol.toString() else null
            HttpResponse(response.code, protocol, etag, body)
        }
    }

    private class ClientFactory : () -> OkHttpClient {

        override fun invoke(): OkHttpClient {
            if (LogUtil.isDebug) {
                LogUtil.logger.warn(LogUtil.TAG, "create http client")
            }

            return OkHttpClient.Builder()
                .connectionPool(
                    ConnectionPool(
                        5,
                        keepAliveSeconds(), TimeUnit.SECONDS
                    )
                ).addInterceptor(PluginHandler()).build()
        }

        companion object {
            val instance = ClientFactory()
        }

    }
}
