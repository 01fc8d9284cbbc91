/*
 * Gathers device, build and host-installation details. The companion functions query
 * HostDataProvider again on every call, and the version lookups fall back to "unknow" if they
 * throw. Instance properties are read once, when a DeviceInfo is constructed. osVersion is
 * computed on first access and then kept.
 */
package app.di

import android.content.Context
import android.os.Build
import android.text.TextUtils
import app.host.provider.HostDataProvider
import com.meta.box.assist.BuildConfig
import brilaria.delegate.KernelHolder
import text.KeyUtilKt

class DeviceInfo(context: Context) {
    companion object {
        /**
         * Not wrapped in runCatching, so any exception from the host provider reaches the caller;
         * the same holds for oaid and uuid.
         */
        fun channelId(): String {
            return HostDataProvider.getInstallationData().channelId
        }

        fun sdkVersionOrUnknown(): String {
            return Result.runCatching { KernelHolder.instance.getSdkVersion() }
                .getOrDefault("unknow")
        }

        fun metaVerseEngineVersion(): String {
            return Result.runCatching { HostDataProvider.getInstallationData().metaVerseEngineVersion }
                .getOrDefault("unknow")
        }

        fun metaVerseVersion(): String {
            return Result.runCatching { HostDataProvider.getInstallationData().metaVerseVersion }
                .getOrDefault("unknow")
        }

        fun oaid(): String {
            return HostDataProvider.getDeviceData().oaid
        }

        fun uuid(): String {
            return HostDataProvider.getAccountData().uuid
        }
    }

    val metaTracking = HostDataProvider.getInstallationData().metaTracking

    val hostPackage: String = "com.meta.box.assist64"

    val metaVersionCode = BuildConfig.META_VERSION_CODE
    val metaVersionName = BuildConfig.META_VERSION_NAME
    val realApkVersionCode = BuildConfig.REAL_APK_VERSION_CODE
    val realApkVersionName = BuildConfig.REAL_APK_VERSION_NAME

    val superGameId = HostDataProvider.getInstallationData().superGameId

    /**
     * Prefers a platform version from the system property hw_sc.build.platform.version, read
     * through SystemProperties.get by reflection, so a value of 2.0.0 gives ohos2.0.0. An empty
     * value, a missing class or method, or a result that is not a String all give null, and then
     * Build.VERSION.RELEASE is used.
     */
    val osVersion: Lazy<String> = lazy {
        var version: String? = null
        version = try {
            val className = "android.os.SystemProperties"
            val clz = Class.forName(className)
            val method = clz.getMethod("get", String::class.java)
            val result = method.invoke(clz, "hw_sc.build.platform.version") as String
            if (!TextUtils.isEmpty(result)) {
                "ohos$result"
            } else {
                null
            }
        } catch (ignore: Exception) {
            null
        }
        if (version.isNullOrEmpty()) Build.VERSION.RELEASE else version
    }

    val sdkInt: Int = Build.VERSION.SDK_INT
    val brand :String = Build.BRAND
    val manufacturer: String = Build.MANUFACTURER
    val model: String = Build.MODEL
    val brandModel = KeyUtilKt.combine(brand, model)
    val buildTime: Long = Build.TIME
    val platformCode: String = "a"
    /**
     * Empty when the JVM has no os.version property.
     */
    val kernelVersion: String = System.getProperty("os.version") ?: ""
}
