/*
 * Assembles the parameter maps sent with events. fillEventParams builds one event's CommonParams
 * in order: the caller's params, the config filter, the fixed pd_ fields, network type, session id
 * and the A/B group sets. It then hands the result to the callback. buildCommonParams and
 * buildBaseCommonParams both start from the same device fields and differ only in which config
 * hook they run. When a hook leaves the app version unset, they fall back to the real version
 * name.
 */
package analytics.core

import android.os.SystemClock
import abtest.ABTestManager
import app.event.InternalEventSender
import app.net.LogUtil
import com.meta.pandora.data.entity.CommonParams
import com.meta.pandora.data.entity.EventData
import com.meta.pandora.data.entity.Params
import kotlinx.serialization.json.JsonPrimitive

/**
 * CommonParams构造类，主要或者Event的公共参数
 */
class CommonParamsBuilder(
    private val config: PandoraConfig,
    private val abTestManager: ABTestManager?,
    internalEventSender: InternalEventSender,
    private val paramsProvider: DeviceProfile
) {
    /**
     * The filter runs before any pd_ field is written, so it sees only the caller's own params.
     */
    fun fillEventParams(eventData: EventData, action: (params: Params) -> Unit) {
        val params = CommonParams(eventData.event.kind)
        eventData.params?.let { params.put(it) }

        // 事件自定义参数过滤
        config.eventParamsFilter?.invoke(eventData.event, params)

        params.realPut("pd_kind", eventData.event.kind)
        params.realPut("pd_kind_id", eventData.uuid)
        params.realPut("pd_device_timestamp", eventData.timestamp)
        // 获取网络类型，10s内使用缓存的结果
        val networkProvider = config.memoryProvider
        // The network type is cached in memoryProvider for 10000 ms of elapsedRealtime. For
        // example, with a last update at 5000 and now 12000, 7000 < 10000 keeps the cached type,
        // while at 16000 it is queried again. The timestamp is set before the query, so a failing
        // query is not retried within the window, and a failure or empty result stores "unknown".
        // A null cached type, or no provider at all, yields an empty string.
        val currentNetworkType = if (networkProvider != null) {
            if (SystemClock.elapsedRealtime() - networkProvider.lastUpdateTime < 10000L) {
                networkProvider.networkType
            } else {
                networkProvider.lastUpdateTime = SystemClock.elapsedRealtime()
                val type = runCatching { networkProvider.queryNetworkType() }.getOrNull()
                networkProvider.networkType = if (type.isNullOrEmpty()) "unknown" else type
                if (LogUtil.isDebugEnabled) {
                    LogUtil.logger.warn(LogUtil.TAG, "curr network type:${networkProvider.networkType}")
                }
                networkProvider.networkType
            } ?: ""
        } else {
            ""
        }
        params.realPut("pd_network_type", currentNetworkType)

        // An empty session id is left out rather than sent.
        if (eventData.sessionId.isNotEmpty()) {
            params.realPut("pd_session_id", eventData.sessionId)
        }

        // Each vid set is read through its copy() and added only when non-empty. The joined sets
        // are filled by getAbTestValue when a key is first used.
        abTestManager?.let {
            val abGroups = it.allVidSet.copy().set
            if (abGroups.isNotEmpty()) {
                params.realPut("pd_ab_group", abGroups)
            }
            val newAbGroups = it.newMemberVidSet.copy().set
            if (newAbGroups.isNotEmpty()) {
                params.realPut("pd_new_ab_group", newAbGroups)
            }
            val joinedVids = it.joinedVidSet.copy().set
            if (joinedVids.isNotEmpty()) {
                params.realPut("pd_switch_ab_group", joinedVids)
            }

            val newJoinedVids = it.newMemberJoinedVidSet.copy().set
            if (newJoinedVids.isNotEmpty()) {
                params.realPut("pd_switch_new_ab_group", newJoinedVids)
            }
        }
        action(params)
    }

    fun save(eventData: EventData, action: (params: Params) -> Unit) = fillEventParams(eventData, action)

    /**
     * The device fields go in first, so commonParamsHook runs after them. If pd_app_version_name
     * is still missing afterwards and pd_real_app_version_name holds a JSON string, that string
     * becomes the app version.
     */
    fun buildCommonParams(): CommonParams {
        val commonParams = CommonParams("common_params")
        putDeviceInfo(commonParams)

        config.commonParamsHook?.let { it(commonParams) }

        return commonParams.also {
            if (!it.contains("pd_app_version_name")) {
                val versionDatum = it.get("pd_real_app_version_name")
                if (versionDatum is JsonPrimitive) {
                    if (versionDatum.isString) {
                        commonParams.appVersion(versionDatum.content)
                    }
                }
            }

        }
    }

    /**
     * Same flow as buildCommonParams, but runs baseCommonParamsHook instead.
     */
    fun buildBaseCommonParams(): CommonParams {
        val commonParams = CommonParams("common_params")
        putDeviceInfo(commonParams)

        config.baseCommonParamsHook?.let { it(commonParams) }

        return commonParams.also {
            if (!it.contains("pd_app_version_name")) {
                val versionDatum = it.get("pd_real_app_version_name")
                if (versionDatum is JsonPrimitive) {
                    if (versionDatum.isString) {
                        commonParams.appVersion(versionDatum.content)
                    }
                }
            }

        }
    }

    /**
     * versionCode is widened to Long. pd_app_abi is added only when the ABI string is not empty,
     * while every other field is always written.
     */
    private fun putDeviceInfo(commonParams: CommonParams) {
        commonParams.realPut("pd_sdk_version", "4.22.5")
        commonParams.realPut("pd_package_name", paramsProvider.packageName.value)
        commonParams.realPut("pd_system_version", paramsProvider.osVersion)
        commonParams.realPut("pd_system_version_code", paramsProvider.sdkInt)
        commonParams.realPut("pd_real_app_version_name", paramsProvider.versionName.value)
        commonParams.realPut("pd_real_app_version_code", paramsProvider.versionCode.value.toLong())
        commonParams.realPut("pd_country_code", paramsProvider.countryCode.value)
        commonParams.realPut("pd_resolution", paramsProvider.screenSize.value)
        commonParams.realPut("pd_device_name", paramsProvider.model)
        commonParams.realPut("pd_device_brand", paramsProvider.brand)
        commonParams.realPut("pd_language", paramsProvider.language.value)
        commonParams.realPut("pd_timezone", paramsProvider.timeZoneId.value)
        if (paramsProvider.abi.value.isNotEmpty()) {
            commonParams.realPut("pd_app_abi", paramsProvider.abi.value)
        }

    }

}
