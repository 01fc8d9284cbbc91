/*
 * Fills the given CommonParams with user, device, install, account, build and version fields. The
 * values are read from DeviceInfo, HostDataProvider and CrashHandlerInit.commonParams each time it
 * is invoked. Device and account data are fetched again for every field that uses them.
 */
package assist

import app.di.DeviceInfo
import app.host.provider.HostDataProvider
import com.meta.pandora.data.entity.CommonParams

class AbTestParamsFunction : Function1<CommonParams, Unit> {
    /**
     * Since nothing is cached here, a change in account or install data shows in the next params
     * filled.
     */
    override fun invoke(params: CommonParams) {
        val common = CrashHandlerInit.commonParams
        params.uid(DeviceInfo.uuid())
        params.deviceId(HostDataProvider.getDeviceData().onlyId)
        params.appVersion(common.metaVersionName)
        params.put("imei", HostDataProvider.getDeviceData().imei)
        params.put("superGameId", common.superGameId)
        params.put("superGamePackage", "")
        params.put("android_id", HostDataProvider.getDeviceData().androidId)
        params.put("oaId", DeviceInfo.oaid())
        params.put("installationId", HostDataProvider.getInstallationData().installationId)
        params.put("channelId", DeviceInfo.channelId())
        params.put("deviceTime", common.buildTime)
        params.put("smid", HostDataProvider.getDeviceData().smId)
        // refactor_version and app_package_type are fixed values and stay the same on every call.
        params.put("refactor_version", 1)
        params.put("userStatus", HostDataProvider.getAccountData().userStatus)
        params.put("apkChannelId", HostDataProvider.getInstallationData().apkChannelId)
        // The Boolean isLock is sent as the integer 1 or 0.
        params.put("isLockLocation", if (HostDataProvider.getAccountData().isLock) 1 else 0)
        params.put("kernel_version", DeviceInfo.sdkVersionOrUnknown())
        params.put("metaverse_version", DeviceInfo.metaVerseVersion())
        params.put("metaverse_engine_version", DeviceInfo.metaVerseEngineVersion())
        params.put("linuxKernelVersion", common.kernelVersion)
        params.put("tracking", common.metaTracking)
        params.put("app_package_type", "assist")
    }
}
