/*
 * On each call, copies values into the given params object from CrashHandlerInit.commonParams and
 * from HostDataProvider's device, installation and account data. The first read of commonParams
 * resolves DeviceInfo from Koin, so invoking before Koin starts throws.
 */
package assist

import app.di.DeviceInfo
import app.host.provider.HostDataProvider
import com.meta.pandora.data.entity.CommonParams

/** Fills Pandora's common params with device, build and account info. */
class CommonParamsAdder(
    private val crash: CrashHandlerInit,
) : Function1<CommonParams, Unit> {

    override fun invoke(commonParams: CommonParams) {
        val crashCommonParams = crash.commonParams
        val hostDataProvider = HostDataProvider
        commonParams.apply {
            deviceId(hostDataProvider.getDeviceData().onlyId)
            appVersion(crashCommonParams.metaVersionName)
            put("imei", hostDataProvider.getDeviceData().imei)
            put("superGameId", crashCommonParams.superGameId)
            // Sent as an empty string on every call.
            put("superGamePackage", "")
            put("android_id", hostDataProvider.getDeviceData().androidId)
            put("oaId", DeviceInfo.oaid())
            put("installationId", hostDataProvider.getInstallationData().installationId)
            put("deviceName", crashCommonParams.brandModel)
            put("channelId", DeviceInfo.channelId())
            put("deviceTime", crashCommonParams.buildTime)
            put("smid", hostDataProvider.getDeviceData().smId)
            put("iosAndroid", crashCommonParams.platformCode)
            // Fixed at 1 on every call.
            put("refactor_version", 1)
            put("tracking", crashCommonParams.metaTracking)
            put("app_package_type", "assist")
            // Encoded as 1 when an ID card is bound and 0 otherwise.
            put("realNameStatus", if (hostDataProvider.getAccountData().isBindIdCard) 1 else 0)
        }
    }
}
