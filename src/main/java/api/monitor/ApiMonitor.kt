/*
 * Reports failing or slow API calls to a remote monitor endpoint. Callers pass each call's status
 * code, URL and duration to onApiResult, which turns failing or slow calls into ApiErrorInfo
 * records and posts them as message 1 to a background handler. addError sends the first three
 * errors one by one and counts later ones per distinct error, and flushErrors packs those counts
 * into one batch. Each log entry is a LogBuilder map holding kind, url and count. The entries are
 * serialized with Gson into the single "log" form field and posted through Retrofit without
 * waiting for the reply.
 */
package api.monitor

import android.os.Handler
import android.os.HandlerThread
import com.google.gson.Gson
import com.meta.box.assist.BuildConfig
import com.meta.box.assist.data.model.ApiErrorCode
import com.meta.box.assist.data.model.ApiErrorInfo
import com.meta.box.assist.data.model.ApiErrorTimeout
import app.net.Logger
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import java.util.concurrent.TimeUnit

class ApiMonitor {
    
    /**
     * One shared callback serves every report; it only logs the HTTP code or the failure, so
     * nothing is retried.
     */
    private val callback = ResponseCallback()
    
    /**
     * Both timeouts are 60 s, and BODY logging records whole request and response bodies. It posts to
     * the server that the "assist.server" setting names (as AssistApi's Retrofit), else ANALYTICS_MONITOR.
     */
    private val apiService = run {
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(interceptor)
        Retrofit.Builder()
            .baseUrl(System.getProperty("assist.server")?.let { "$it/" } ?: BuildConfig.ANALYTICS_MONITOR)
            .client(httpClient.build())
            .build()
            .create(ApiService::class.java)
    }

    private class ResponseCallback : Callback<ResponseBody> {
        override fun onResponse(
            call: Call<ResponseBody>,
            response: Response<ResponseBody>
        ) {
            Logger.d("onResponse :" + response.raw().code)
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            Logger.e(t)
        }

    }

    /**
     * sendLog always passes exactly one field, "log", holding a JSON array of entries.
     */
    interface ApiService {
        @FormUrlEncoded
        @POST("log/monitor")
        fun report(
            @FieldMap info: Map<String, String>
        ): Call<ResponseBody>
    }
    
    
    /**
     * Counts every error this instance has received; it is private and only ever incremented, so
     * only the first three errors in the instance's lifetime are sent on their own.
     */
    private var errorCount = 0L
    /**
     * Holds counts for errors after the first three; records that are equal as ApiErrorInfo share
     * one entry, and the map is emptied after each flush.
     */
    private val errorMap by lazy { HashMap<ApiErrorInfo, Int>() }
    /**
     * The thread starts on the first message. MessageDispatcher kind 0 handles its messages, and
     * reschedules each flush, so the batch goes every 60 s.
     */
    internal val handler by lazy {
        val thread = HandlerThread("api_monitor")
        thread.start()
        Handler(thread.looper, MessageDispatcher(0, this))
    }

    private val gson by lazy { Gson() }

    // Message 1 carries a new error, message 2 flushes the aggregated errors
    private val handlerCallback = Handler.Callback {
        when (it.what) {
            1 -> if (it.obj != null) {
                addError(it.obj)
            }
            2 -> flushErrors()
        }
        true
    }

    // The first three errors are reported at once, later ones are counted and flushed in one batch
    internal fun addError(info: Any?) {
        // Anything that is not an ApiErrorInfo, including null, is ignored and not counted.
        val errorInfo = if (info is ApiErrorInfo) info else return
        Logger.d("addError===>>> %s, %s", errorInfo, errorCount)
        errorCount++
        if (errorCount <= 3) {
            // Each of the first three errors cancels any pending flush and schedules a new one 60
            // s later. For example, with five errors, errors 1 to 3 are sent at once and errors 4
            // and 5 only raise counts in errorMap.
            handler.removeMessages(2)
            handler.sendEmptyMessageDelayed(2, 60_000L)
            Logger.d("addError===>>> send %s", errorCount)
            sendError(errorInfo)
            return
        }
        // An error seen twice after the first three, such as the same timeout URL, ends up with
        // count 2.
        errorMap[errorInfo] = (errorMap[errorInfo] ?: 0) + 1
    }

    private fun sendError(info: ApiErrorInfo) {
        Logger.d("sendError===>>> %s", info)
        // Single errors go out with count 1, in the same kind/url/count shape as batch entries.
        when (info) {
            is ApiErrorTimeout -> {
                builderForKind("err_timeout")
                    .put(info.url, key = "url")
                    .put(1, key = "count")
                    .submit()
            }
            is ApiErrorCode -> {
                builderForCode(info.code)
                    ?.put(info.url, key = "url")
                    ?.put(1, key = "count")
                    ?.submit()
            }
        }
    }

    internal fun flushErrors() {
        val size = errorMap.size
        Logger.d("dealWithHeart===>>> %s %s", size, errorCount)
        // When nothing has been counted, no request is made.
        if (size <= 0) return
        val list = ArrayList<HashMap<String, Any>>(size)
        errorMap.forEach { (err, count) ->
            val builder = when (err) {
                is ApiErrorTimeout -> {
                    builderForKind("err_timeout")
                        .put(err.url, key = "url")
                        .put(count, key = "count")
                }
                is ApiErrorCode -> {
                    builderForCode(err.code)
                        ?.put(err.url, key = "url")
                        ?.put(count, key = "count")
                }
            }
            // NoOpLogBuilder, and codes that have no kind, give null here and are left out of the
            // batch.
            builder?.toMap()?.let { 
                list.add(it)
            }
        }
        // All counted errors go in one request. For example, two timeouts on URL a and one 404 on
        // URL b give log=[{kind:err_timeout,url:a,count:2},{kind:err_404,url:b,count:1}], in
        // HashMap order.
        sendLog(mapOf("log" to gson.toJson(list)))
        // The payload string is already built, so clearing the map here cannot change what is
        // sent.
        errorMap.clear()
    }
    
    fun onApiResult(code: Int, url: String, tookMs: Long) {
        Logger.d("getApiInfo ===>>> code:$code, tookMs:$tookMs url:$url")
        // A 404, 500 or 502 counts as a code error whatever the duration, and any other code
        // counts only when the call took over 600 ms. For example, 200 at 750 ms gives
        // ApiErrorTimeout, 404 at 2000 ms gives ApiErrorCode, and 503 at 100 ms gives nothing.
        val info = when (code) {
            404, 500, 502 -> {
                ApiErrorCode(url, code)
            }
            else -> if (tookMs > 600L) ApiErrorTimeout(url) else null
        }
        if (info == null) return
        Logger.d("getApiInfo result:%s", info)
        // The error is handed to the handler as message 1 rather than recorded on the calling
        // thread.
        val msg = handler.obtainMessage(1)
        msg.obj = info
        handler.sendMessage(msg)
    }

    private fun builderForCode(code: Int): LogBuilder? {
        // Only these three codes have a kind; any other code returns null, and the callers'
        // safe-call chains then skip the error.
        return when (code) {
            404 -> builderForKind("err_404")
            500 -> builderForKind("err_500")
            502 -> builderForKind("err_502")
            else -> null
        }
    }

    private fun builderForKind(kind: String): LogBuilder {
        // An empty kind gets the builder that sends nothing.
        if (kind.isEmpty()) return NoOpLogBuilder
        return ActiveLogBuilder(kind)
    }
    
    private fun sendLog(source: Map<String, String>) {
        try {
            // enqueue runs the request asynchronously; an exception while creating or enqueuing
            // the call is logged instead of reaching the caller.
            apiService.report(source).enqueue(callback)
        } catch (e: Throwable) {
            Logger.e(e)
        }
    }

    sealed class LogBuilder {
        abstract fun put(value: Any?, key: String): LogBuilder
        abstract fun submit()
        abstract fun toMap(): HashMap<String, Any>?
    }
    
    /**
     * The class is inner so that submit can use the monitor's gson and sendLog. Its params start
     * with the kind; put skips empty keys and null values, and a repeated key overwrites the
     * earlier value.
     */
    private inner class ActiveLogBuilder(kind: String) : LogBuilder() {
        private val params by lazy { HashMap<String, Any>() }

        init {
            params["kind"] = kind
        }

        override fun put(value: Any?, key: String): LogBuilder {
            if (key.isNotEmpty() && value != null) {
                params[key] = value
            }
            return this
        }

        override fun submit() {
            try {
                // Wrapping the map in a one-element list gives the same JSON array shape as a
                // batch flush.
                val list = listOf(params)
                this@ApiMonitor.sendLog(mapOf("log" to gson.toJson(list)))
            } catch (_: Exception) {}
        }

        override fun toMap(): HashMap<String, Any> {
            // Returns the builder's own map, not a copy.
            return params
        }

    }

    /**
     * Used where no kind applies: every call does nothing, and toMap returns null.
     */
    private object NoOpLogBuilder : LogBuilder() {
        override fun put(value: Any?, key: String): LogBuilder = this
        override fun submit() {}
        override fun toMap(): HashMap<String, Any>? = null
    }
}
