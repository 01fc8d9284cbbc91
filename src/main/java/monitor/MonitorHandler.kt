/*
 * Batches HTTP monitoring events and posts them as one JSON body. Per-event counts build up in
 * `counts`. A handler message fires every `upload_interval`; it stamps each count onto its event,
 * clears the map, uploads in a coroutine and schedules the next message. `startMonitoring` creates
 * the response-time monitor and launches its loop in that monitor's scope.
 */
package monitor

import analytics.core.AnalyticsCore
import analytics.core.CommonParamsBuilder
import analytics.core.Pandora
import app.config.ConfigRepository
import app.config.PandoraApi
import app.net.Handler
import app.net.LogUtil
import com.meta.pandora.data.entity.Params
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class MonitorHandler(
    private val networkSender: PandoraApi,
    private val eventStore: CommonParamsBuilder,
    private val pandoraManager: AnalyticsCore,
    val configRepository: ConfigRepository
) : CoroutineScope by CoroutineScope(Pandora.dispatcher) {

    /**
     * The first read of `channelLazy` schedules the first message; after that `handleMessage`
     * reschedules itself, so the periodic upload starts only once something touches this property.
     */
    internal val channelLazy = lazy {
        Handler(::handleMessage).apply {
            sendEmptyMessageDelayed(0, configRepository.monitorStrategy.upload_interval)
        }
    }

    /**
     * A plain mutable map with no lock of its own.
     */
    private val countMapLazy = lazy { mutableMapOf<HttpEvent, Int>() }

    private var timeMonitor: HttpResponseTimeMonitor? = null
    /**
     * Throws NullPointerException until `startMonitoring` has run.
     */
    val httpResponseTimeMonitor get() = timeMonitor!!

    internal var uploadCount = 0

    fun start() = startMonitoring()

    fun startMonitoring() {
        if (LogUtil.instance.isDebugEnabled()) {
            LogUtil.logger.e(LogUtil.TAG, "enable HttpResponseTimeMonitor")
        }
        timeMonitor = HttpResponseTimeMonitor(pandoraManager, configRepository).apply {
            launch {
                HttpResponseTimeLoop(this@apply).run()
            }
        }
    }

    internal val counts
        get() = countMapLazy.value

    private fun handleMessage(message: Handler.Message) {
        val counts = counts
        val stats = counts.map { (event, count) ->
            event.params["count"] = JsonPrimitive(count)
            event
        }
        // Resets the counts for the next period; `stats` already holds the events.
        counts.clear()
        launch { upload(stats) }
        // 重新启动一个新的循环
        channelLazy.value.sendEmptyMessageDelayed(0, configRepository.monitorStrategy.upload_interval)
    }

    internal suspend fun upload(events: List<HttpEvent>) {
        // An empty batch returns before any network call.
        if (events.isEmpty()) return
        val logs = mutableListOf<JsonObject>()
        events.forEach {
            val params = Params(it.event.kind)
            @Suppress("UNCHECKED_CAST")
            params.put(it.params as Map<String, Any>)
            val data = AnalyticsCore.buildEventData(pandoraManager, it.event, params)
            eventStore.fillEventParams(data) { filled -> logs.add(filled.toJsonObj()) }
        }
        if (LogUtil.instance.isDebugEnabled()) {
            LogUtil.logger.e(LogUtil.TAG, "upload http monitoring events")
        }
        // Keys are written in order: "log", then the config or fallback common params, then the
        // builder's common params. A later key overwrites an earlier one with the same name.
        val json = JsonObject(
            buildMap<String, JsonElement> {
                this["log"] = JsonArray(logs)
                // Uses `kind_common_params` when config is loaded, otherwise the `unitLazy`
                // fallback.
                val common = configRepository.config?.kind_common_params
                    ?: configRepository.unitLazy.value
                common.forEach { (k, v) -> put(k, v) }
                putAll(eventStore.buildCommonParams().data)
            }
        )
        // The result is only logged; the events are not kept or retried after a failed post.
        val result = networkSender.postMonitor(json)
        if (LogUtil.instance.isDebugEnabled()) {
            LogUtil.logger.e(
                LogUtil.TAG,
                "upload http monitoring events${if (result) " success" else " error"}"
            )
        }
    }
}
