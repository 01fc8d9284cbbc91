/*
 * Builds the common request parameters: device identifiers, app and build versions, channel,
 * network type, account state and the four Pandora A/B groups. Each call reads the values fresh
 * from the Koin-registered DeviceInfo, HostDataProvider and the Pandora AB test manager, so the
 * map reflects current state. getCommonParams is the static Java entry point, and
 * PurchaseReflectionStub serializes the same map to JSON.
 */
package com.meta.box.httpinit

import analytics.AndroidPandora
import androidx.annotation.Keep
import app.di.DeviceInfo
import app.host.provider.HostDataProvider
import org.koin.core.context.GlobalContext
import util.PluginHandler

@Keep
class HttpInit {

    companion object {
        /**
         * Static entry for Java callers; isPre is never read, so both values give the same map.
         */
        @JvmStatic
        fun getCommonParams(isPre: Boolean): Map<String, Any?> {
            return buildCommonParams()
        }

        fun buildCommonParams(): HashMap<String, Any?> {
            // Resolved from Koin's global container, so Koin must already be started with a
            // DeviceInfo binding; otherwise this lookup throws before any parameter is built.
            val deviceInfo: DeviceInfo = GlobalContext.get().get()
            // A new HashMap is built on every call. uuid and Authorization fall back to empty
            // strings when null, network_type becomes "unknow" if getNetworkType throws, and
            // isLockLocation maps true to 1 and false to 0. Exceptions from the other lookups are
            // not caught and reach the caller.
            return hashMapOf(
                "imei" to HostDataProvider.getDeviceData().imei,
                "superGameId" to deviceInfo.superGameId,
                "superGamePackage" to "",
                "android_id" to HostDataProvider.getDeviceData().androidId,
                "onlyId" to HostDataProvider.getDeviceData().onlyId,
                "oaId" to DeviceInfo.oaid(),
                "installationId" to HostDataProvider.getInstallationData().installationId,
                "appVersionName" to deviceInfo.metaVersionName,
                "appVersionCode" to deviceInfo.metaVersionCode,
                "realApkVersionName" to deviceInfo.realApkVersionName,
                "realApkVersionCode" to deviceInfo.realApkVersionCode,
                "deviceName" to deviceInfo.brandModel,
                "channelId" to DeviceInfo.channelId(),
                "systemVersion" to deviceInfo.osVersion.value,
                "systemVersionCode" to deviceInfo.sdkInt,
                "deviceBrand" to deviceInfo.brand,
                "deviceManufacturer" to deviceInfo.manufacturer,
                "deviceModel" to deviceInfo.model,
                "deviceTime" to deviceInfo.buildTime,
                "smid" to HostDataProvider.getDeviceData().smId,
                "iosAndroid" to deviceInfo.platformCode,
                "selfPackageName" to deviceInfo.hostPackage,
                "uuid" to (DeviceInfo.uuid().orEmpty()),
                "userStatus" to HostDataProvider.getAccountData().userStatus,
                "apkChannelId" to HostDataProvider.getInstallationData().apkChannelId,
                "network_type" to kotlin.runCatching { PluginHandler.getNetworkType() }
                    .getOrDefault("unknow"),
                "isLockLocation" to if (HostDataProvider.getAccountData().isLock) 1 else 0,
                "kernel_version" to DeviceInfo.sdkVersionOrUnknown(),
                "linuxKernelVersion" to deviceInfo.kernelVersion,
                "pandora_ab_group" to AndroidPandora.get().requireAbTestManager().abGroup.getGroup().value,
                "pandora_switch_ab_group" to AndroidPandora.get().requireAbTestManager().switchAbGroup.getGroup().value,
                "pandora_switch_new_ab_group" to AndroidPandora.get().requireAbTestManager().switchNewAbGroup.getGroup().value,
                "pandora_new_ab_group" to AndroidPandora.get().requireAbTestManager().newAbGroup.getGroup().value,
                "Authorization" to (HostDataProvider.getAccountData().token.orEmpty())
            )
        }

    }

}
