/*
 * Logs each event together with its params, then adds user, account, installation, version and
 * plugin build fields to that event's CommonParams. The values are read from the providers on
 * every call.
 */
package assist

import app.net.Logger
import app.di.DeviceInfo
import app.host.provider.HostDataProvider
import com.meta.box.assist.BuildConfig
import com.meta.pandora.data.entity.CommonParams
import com.meta.pandora.data.entity.Event

class EventParamsFunction : Function2<Event, CommonParams, Unit> {
    override fun invoke(event: Event, params: CommonParams) {
        // The log shows params as they were before this call adds its fields.
        Logger.tag("Pandora-event").info("Event(kind=%s,desc=%s,params=%s)", event.kind, event.desc, params.toString())
        val common = CrashHandlerInit.commonParams
        params.uid(DeviceInfo.uuid())
        params.put("userStatus", HostDataProvider.getAccountData().userStatus)
        params.put("apkChannelId", HostDataProvider.getInstallationData().apkChannelId)
        params.put("isLockLocation", if (HostDataProvider.getAccountData().isLock) 1 else 0)
        params.put("kernel_version", DeviceInfo.sdkVersionOrUnknown())
        params.put("metaverse_version", DeviceInfo.metaVerseVersion())
        params.put("metaverse_engine_version", DeviceInfo.metaVerseEngineVersion())
        params.put("linuxKernelVersion", common.kernelVersion)
        // The plugin version fields come from compile-time BuildConfig rather than from host data.
        params.put("plugin_version", BuildConfig.META_VERSION_NAME)
        params.put("plugin_version_code", BuildConfig.META_VERSION_CODE)
        params.put("bit", "32assist")
    }
}
