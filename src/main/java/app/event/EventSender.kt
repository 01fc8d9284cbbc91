package app.event

import analytics.core.CommonParamsBuilder
import analytics.core.Pandora
import app.config.ConfigRepository
import app.config.EventData2
import app.config.PandoraApi
import app.net.JsonUtils
import app.net.LogUtil
import com.meta.pandora.data.entity.EventData
import com.meta.pandora.data.entity.Params
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlin.coroutines.CoroutineContext

/**
 * The main process's sending side: stores numbered events in event_data and sends them in
 * batches, oldest first, deleting what the server took.
 */
internal class EventSender(
    val debug: Boolean,
    val api: PandoraApi,
    val cache: EventStore,
    val store: CommonParamsBuilder,
    val policy: SendPolicy,
    val configRepository: ConfigRepository,
) : CoroutineScope {

    override val coroutineContext: CoroutineContext = SupervisorJob() + Pandora.dispatcher

    enum class FlushType { All, Part }

    class Result(val success: Boolean, val batchFull: Boolean, val flushAll: Boolean) {
        override fun toString() = "Result(success=$success,batchFull=$batchFull,flushAll=$flushAll)"
    }

    val flushChannel = Channel<FlushType>()

    /** Time each batch round took, for the delay statistics. */
    val batchSendResults = Channel<Long>(Channel.UNLIMITED)
    val signals get() = batchSendResults

    fun send(pair: Pair<Long, EventData>) = SendCoroutine(this, pair)()

    fun saveEvent(id: Long, eventData: EventData, params: Params, isSend: Boolean) {
        val biz = (params.remove("PandoraBiz") as? JsonPrimitive)?.content
        cache.insert(
            EventData2(
                id, eventData.uuid, eventData.type, eventData.timestamp, eventData.elapsedRealtime,
                params.toJson(), if (isSend) 1L else 0L, biz
            )
        )
    }

    /** The upload body: the events under "log", then the config's kind params and the common params. */
    fun buildJob(logs: List<JsonObject>): JsonObject = JsonObject(buildMap<String, JsonElement> {
        put("log", JsonArray(logs))
        (configRepository.config?.kind_common_params ?: configRepository.unitLazy.value).forEach { (k, v) -> put(k, v) }
        putAll(store.buildCommonParams().data)
    })

    /**
     * Sends the oldest batch_size rows, one request per biz, and deletes the rows of each
     * request the server accepted.
     */
    suspend fun sendBatch(batch: MutableSet<*>): Result {
        batch.clear()
        val batchSize = (configRepository.config?.send_strategy ?: configRepository.defaultSendStrategy).batch_size
        val rows = cache.getEventDataList(batchSize)
        var success = true
        rows.groupBy { it.biz }.forEach { (biz, group) ->
            val logs = group.map { JsonUtils.json.parseToJsonElement(it.params ?: "{}").jsonObject }
            if (api.postLog(biz, buildJob(logs))) {
                group.forEach { cache.delete(it.id) }
            } else {
                success = false
            }
        }
        if (success && rows.isNotEmpty()) policy.lastSendTime = System.currentTimeMillis()
        if (LogUtil.isDebug) LogUtil.logger.debug(LogUtil.TAG, "send batch of ${rows.size},success:$success")
        return Result(success, rows.size >= batchSize, success && cache.count() > 0)
    }
}
