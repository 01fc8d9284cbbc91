/*
 * OkHttp interceptor that sends each request to the scheme and host of BuildConfig.BASE_URL while
 * keeping its path and query.
 */
package app.di

import com.meta.box.assist.BuildConfig
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

class BaseUrlInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originUrl = chain.request().url
        val originDomain = chain.request().url.run { "$scheme://$host/" }
        // If BASE_URL does not parse as an HTTP URL, the original URL is reused, so the request
        // goes out unchanged.
        val newUrl = BuildConfig.BASE_URL.toHttpUrlOrNull() ?: originUrl
        return chain.proceed(chain.request().newBuilder()
                .url(originUrl.newBuilder()
                        .scheme(newUrl.scheme)
                        .host(newUrl.host)
                        .build())
                .build())
    }
}
