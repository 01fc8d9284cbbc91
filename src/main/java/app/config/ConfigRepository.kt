/*
 * Fetches the SDK config and the A/B config from a remote API with etag-based requests, and saves
 * each result through a ConfigStore built on kvCache. At construction it restores the last saved
 * SDK config into the volatile config field. updateConfig retries getAndUpdateConfig with the
 * retryDelay back-off until a config arrives, then publishes it. updateAbConfigFlow polls the A/B
 * config without end, spacing rounds by the interval in the current SDK config. The strategy
 * getters fall back to lazily built defaults while config is null.
 */
package app.config

import analytics.core.CommonParamsBuilder
import app.net.ApiResponse
import app.net.KeyValueStore
import app.net.LogUtil
import com.meta.pandora.data.entity.ABStrategy
import com.meta.pandora.data.entity.Config
import com.meta.pandora.data.entity.MonitorStrategy
import com.meta.pandora.data.entity.Result
import com.meta.pandora.data.entity.SendStrategy
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class ConfigRepository(
    private val kvCache: KeyValueStore,
    private val configApi: PandoraApi,
    private val paramsProvider: CommonParamsBuilder
) {

    private val configCache = ConfigStore(kvCache)

    /**
     * Volatile so that a config written by updateConfig is seen by readers on other threads; null
     * until a config is restored or fetched.
     */
    @Volatile
    internal var config: Config? = null

    init {
        // Any failure while loading, including a parse error, leaves config null, so the first
        // getAndUpdateConfig sends an empty etag.
        try {
            config = configCache.loadConfig("key_config")
        } catch (t: Throwable) {
            // no usable local config, keep null
        }
        if (LogUtil.instance.isDebugEnabled()) LogUtil.logger.warn(
            LogUtil.TAG,
            "restore local sdk config: $config"
        )
    }

    /**
     * Returns the new or unchanged A/B config. It returns null when there is no response, the body
     * fails to parse, the status is unexpected, or NotModified arrives with nothing cached, and
     * callers treat that null as a reason to retry. It saves new copies but never writes the
     * config field.
     */
    suspend fun getAndUpdateAbConfig(params: JsonObject): Config? {
        var etag = configCache.kvCache.getString("key_etag_ab")
        // A saved A/B config that cannot be loaded counts as missing.
        val localAbConfig = try {
            configCache.loadConfig("key_config_ab")
        } catch (t: Throwable) {
            null
        }
        // Without a local copy, the stored etag is dropped, because a NotModified reply would
        // leave nothing to return.
        if (localAbConfig == null) etag = ""
        val r = configApi.get(
            configApi.abConfigUrl,
            params,
            configApi.abTestClient.headersFor(configApi.abConfigUrl),
            EtagHeaderWriter(etag)
        )
        if (r == null) return null
        when (r.status()) {
            ApiResponse.Status.OK -> {
                try {
                    val body = r.body(Result.serializer(Config.serializer()))
                    if (LogUtil.instance.isDebugEnabled()) LogUtil.logger.warn(
                        LogUtil.TAG,
                        "get remote ab config success,result:${body.data?.abtest_switch_parameter}"
                    )
                    // A missing data field is saved and returned as a default Config. A missing
                    // etag header is stored as empty, so the next request sends an empty etag.
                    val v = body.data ?: Config()
                    val newEtag = r.etag() ?: ""
                    configCache.saveAbConfig(newEtag, v)
                    return v
                } catch (e: Exception) {
                    if (LogUtil.instance.isDebugEnabled()) LogUtil.logger.info(
                        LogUtil.TAG,
                        "get remote ab config body error:$e"
                    )
                }
            }

            // NotModified is usable only when the cached copy loaded; otherwise control reaches
            // the final return null.
            ApiResponse.Status.NotModified -> {
                if (localAbConfig != null) {
                    if (LogUtil.instance.isDebugEnabled()) LogUtil.logger.warn(
                        LogUtil.TAG,
                        "get remote ab config success,not modified"
                    )
                    return localAbConfig
                } else {
                    if (LogUtil.instance.isDebugEnabled()) LogUtil.logger.info(
                        LogUtil.TAG,
                        "illegal ${ApiResponse.Status.NotModified},etag:$etag"
                    )
                }
            }

            else -> {
                if (LogUtil.instance.isDebugEnabled()) LogUtil.logger.info(
                    LogUtil.TAG,
                    "request remote ab config api failure,http code:${r.code}"
                )
            }
        }
        return null
    }

    /** Back-off delay in milliseconds for the given retry count. */
    fun retryDelay(count: Int): Long {
        return when {
            count <= 3 -> 1000L
            count <= 6 -> 3000L
            count <= 10 -> 5000L
            count <= 20 -> 30 * 1000L
            else -> 60 * 1000L
        }
    }

    /**
     * Follows the same steps as getAndUpdateAbConfig for the SDK config, except that the unchanged
     * copy is the in-memory config field rather than a reload from the store.
     */
    suspend fun getAndUpdateConfig(params: JsonObject): Config? {
        var etag = configCache.kvCache.getString("key_etag")
        // Reads the volatile field once so that the etag choice and the NotModified answer rest on
        // the same value.
        val toConfig = config
        if (toConfig == null) etag = ""
        val r = configApi.get(
            configApi.configUrl,
            params,
            configApi.abTestClient.headersFor(configApi.configUrl),
            EtagHeaderWriter2(etag)
        )
        if (r == null) return null
        when (r.status()) {
            ApiResponse.Status.OK -> {
                try {
                    val body = r.body(Result.serializer(Config.serializer()))
                    if (LogUtil.instance.isDebugEnabled()) LogUtil.logger.warn(
                        LogUtil.TAG,
                        "get remote sdk config success,result:${body}"
                    )
                    // This local shadows the config property, so assigning it does not publish the
                    // result; updateConfig does that.
                    val config = body.data ?: Config()
                    val newEtag = r.etag() ?: ""
                    configCache.saveSdkConfig(newEtag, config)
                    return config
                } catch (e: Exception) {
                    if (LogUtil.instance.isDebugEnabled()) LogUtil.logger.info(
                        LogUtil.TAG,
                        "get remote sdk config body error:$e"
                    )
                }
            }

            ApiResponse.Status.NotModified -> {
                if (toConfig != null) {
                    if (LogUtil.instance.isDebugEnabled()) LogUtil.logger.warn(
                        LogUtil.TAG,
                        "get remote sdk config success,not modified"
                    )
                    return toConfig
                } else {
                    if (LogUtil.instance.isDebugEnabled()) LogUtil.logger.info(
                        LogUtil.TAG,
                        "illegal ${ApiResponse.Status.NotModified},etag:$etag"
                    )
                }
            }

            else -> {
                if (LogUtil.instance.isDebugEnabled()) LogUtil.logger.info(
                    LogUtil.TAG,
                    "request remote sdk config api failure,http code:${r.code}"
                )
            }
        }
        return null
    }

    fun getMonitorStrategy(): MonitorStrategy {
        // A null config or a null monitor field both yield the single lazily created default.
        return config?.monitor ?: monitorStrategyLazy.value
    }

    private val sendStrategyLazy: Lazy<SendStrategy> = lazy { SendStrategy() }

    private val abStrategyLazy: Lazy<ABStrategy> = lazy { ABStrategy() }

    private val monitorStrategyLazy: Lazy<MonitorStrategy> = lazy { MonitorStrategy() }

    private val emptyListLazy: Lazy<Map<String, JsonElement>> = lazy { emptyMap() }

    // The names the SDK's loops read these by.
    val monitorStrategy: MonitorStrategy @JvmName("monitorStrategyValue") get() = getMonitorStrategy()
    val defaultSendStrategy: SendStrategy get() = sendStrategyLazy.value
    /**
     * Exposes the Lazy wrapper itself, not its empty map.
     */
    val unitLazy get() = emptyListLazy
    suspend fun fetchConfig() = updateConfig()
    fun updateAbConfig() = updateAbConfigFlow()

    /**
     * Suspends until a config is fetched, with no retry limit; only cancellation, via delay, ends
     * an unsuccessful run.
     */
    suspend fun updateConfig() {
        var count = 0
        if (LogUtil.instance.isDebugEnabled()) {
            LogUtil.logger.warn(LogUtil.TAG, "get remote sdk config")
        }
        var configModel = getAndUpdateConfig(paramsProvider.buildCommonParams().toJsonObj())
        while (configModel == null) {
            // count++ passes the old value, so retries 1 to 4 each wait 1 s before the back-off
            // grows.
            kotlinx.coroutines.delay(retryDelay(count++))
            if (LogUtil.instance.isDebugEnabled()) {
                LogUtil.logger.warn(LogUtil.TAG, "retry get remote sdk config,count $count")
            }
            configModel = getAndUpdateConfig(paramsProvider.buildCommonParams().toJsonObj())
        }
        count = 0
        // The keep-alive duration is persisted before config is replaced.
        configModel.send_strategy?.also {
            kvCache.putLong(it.keep_alive_duration, "key_keep_alive_duration")
        }
        // Assigned last, so readers see either the old config or the complete new one.
        config = configModel
    }

    /** Polls the remote ab config forever, emitting each fetched config. */
    fun updateAbConfigFlow(): Flow<Config> = flow {
        var count = 0
        if (LogUtil.instance.isDebugEnabled()) {
            LogUtil.logger.warn(LogUtil.TAG, "get remote ab config")
        }
        while (true) {
            val params = paramsProvider.buildCommonParams().toJsonObj()
            val abConfig = getAndUpdateAbConfig(params)
            if (abConfig == null) {
                delay(retryDelay(count++))
                if (LogUtil.instance.isDebugEnabled()) {
                    LogUtil.logger.warn(LogUtil.TAG, "retry get remote ab config,count $count")
                }
                // A failed round skips emit and the interval wait, and retries after the back-off.
                continue
            }
            count = 0
            emit(abConfig)
            // The interval is read from the SDK config on every round, so a later updateConfig
            // changes the pace; delay takes milliseconds.
            val abStrategy = config?.ab_strategy ?: abStrategyLazy.value
            delay(abStrategy.get_config_interval)
        }
    }

}
