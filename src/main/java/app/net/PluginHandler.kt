package app.net

import okhttp3.Interceptor
import okhttp3.Response

/** The SDK client's interceptor slot; requests pass through as they are. */
class PluginHandler : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
