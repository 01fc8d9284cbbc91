package com.meta.box.assist

import android.app.AppOpsManager
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.os.Bundle
import com.meta.box.function.assist.provider.DataProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** The host's part for tests: com.meta.box installed (with this app's signature unless told), its provider up. */
object HostRig {
    @Suppress("DEPRECATION")
    fun install(
        hostSignature: String = "cafe01", hostVersionCode: Int = 5400000, context: Context = RuntimeEnvironment.getApplication()
    ): DataProvider {
        val pm = shadowOf(context.packageManager)
        pm.getInternalMutablePackageInfo(context.packageName).signatures = arrayOf(Signature("cafe01"))
        pm.installPackage(PackageInfo().apply {
            packageName = "com.meta.box"
            signatures = arrayOf(Signature(hostSignature))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.meta.box"
                metaData = Bundle().apply {
                    putInt("host_version_code", hostVersionCode)
                    putString("host_version_name", "5.40.0")
                }
            }
        })
        return DataProvider().apply {
            attachInfo(context, ProviderInfo().apply { authority = DataProvider.AUTHORITY })
            ShadowContentResolver.registerProviderInternal(DataProvider.AUTHORITY, this)
        }
    }

    /** A row of the host's answer to a request (CursorResult's columns). */
    fun result(code: Int, data: String = "", argInt: Int = 0, argStr: String = "", argLong: Long = 0L) = ContentValues().apply {
        put("code", code); put("message", ""); put("argInt", argInt); put("argLong", argLong); put("argStr", argStr); put("data", data)
    }

    /** The host's account row: empty strings, zeros and false, then what [values] puts over them. */
    fun account(values: ContentValues.() -> Unit) = ContentValues().apply {
        listOf("token", "uuid", "sessionId", "nickname", "avatar", "removeAdTypeStr", "downloadStrategy").forEach { put(it, "") }
        listOf("userStatus", "adFreeCountOneDay", "adFreeUsedCount", "age", "userAdPrivilegeEndTime").forEach { put(it, 0) }
        listOf("isGuest", "isHealGameOpen", "isBindIdCard", "isLock", "isOpenAdFreeToggle", "isUnlimitedAdFree").forEach { put(it, false) }
        values()
    }
}

/**
 * The host there before the app starts, as on a device (`@Config(shadows = [HostFirst::class])`): Application.attach
 * installs com.meta.box with its build config, device, installation and account rows, then attaches the app, whose
 * attachBaseContext and onCreate read them.
 */
@Implements(Application::class)
open class HostFirst : ShadowApplication() {
    @RealObject lateinit var application: Application

    @Implementation
    protected fun attach(context: Context) {
        // Robolectric first attaches a plain Application to the system context: AppOpsManager, which the host's provider
        // asks for, initializes then (it reads the current application's package manager); the host comes before AssistApp.
        if (application is AssistApp) rows(HostRig.install(context = context))
        reflector(Attach::class.java, application).attach(context)
        if (application !is AssistApp) context.getSystemService(AppOpsManager::class.java)
    }

    /** The host's rows at the start: made-up values, no real ids. */
    open fun rows(host: DataProvider) {
        host.put("buildConfig", ContentValues().apply {
            put("envType", "Online"); put("baseUrl", "${System.getProperty("assist.server")}/"); put("isLogEnable", false)
            put("isDownloadFullLib", false); put("isShowEvent", false); put("isShowCrash", false)
            put("metaVersionName", "5.40.0"); put("metaVersionCode", 5400000)
            put("realVersionName", "5.40.0"); put("realVersionCode", 5400000)
        })
        host.put("device", ContentValues().apply {
            put("onlyId", "start-only-id"); put("smId", "start-sm-id"); put("imei", "")
            put("androidId", "start-android-id"); put("oaid", "start-oaid")
        })
        host.put("installation", ContentValues().apply {
            put("installationId", "start-installation"); put("channelId", "start-channel"); put("apkChannelId", "start-channel")
            put("metaTracking", "start-tracking"); put("metaVerseVersion", ""); put("superGameId", 7L); put("metaVerseEngineVersion", "start-engine")
        })
        host.put("account", HostRig.account { put("uuid", "start-uuid"); put("isBindIdCard", true) })
    }

    @ForType(Application::class)
    interface Attach {
        @Direct fun attach(context: Context)
    }
}
