/*
 * Holds process-wide state for talking to a host app: a lazily created key-value store, bridge
 * client and cache, plus the host's version read from another installed package's manifest
 * metadata. `application` must be assigned before `checkHostVersion` runs or the cache is first
 * read, because both dereference it with `!!`. `checkHostVersion` sets `checked` and `checkTime`
 * whether or not the lookup succeeds.
 */
package assist.provider

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import app.assist.bridge.BridgeHost
import app.assist.bridge.BridgeAssist
import com.tencent.mmkv.MMKV
import app.net.Logger

object HostAssist {

    private val mmkvLazy = lazy { MMKV.defaultMMKV() }

    private val clientLazy = lazy { BridgeHost() }

    private val cacheLazy = lazy {
        // Reads `application` with `!!`, so first access before `application` is assigned throws
        // NullPointerException.
        BridgeAssist(application!!, mmkvLazy.value)
    }

    var isMainProcess = false

    var isStandalone = false

    var application: Application? = null

    var callback: StatusCallback? = null

    var checked = false
        private set

    var checkTime: Long = 0

    /**
     * -1 means the version has not been checked yet; a failed check leaves 0 instead.
     */
    var hostVersionCode: Int = -1

    var hostVersionName: String = ""

    var isDebug = false

    fun checkHostVersion() {
        val startTime = System.currentTimeMillis()
        try {
            val info: ApplicationInfo = application!!.packageManager.getApplicationInfo(
                "com.meta.box", PackageManager.GET_META_DATA
            )
            // A missing key gives 0, and a missing name gives "0"; a null metaData bundle throws
            // here and is handled by the catch below.
            val versionCode = info.metaData.getInt("host_version_code", 0)
            val versionName = info.metaData.getString("host_version_name") ?: "0"

            if (isDebug) {
                Logger.log("checkHostVersion versionCode:$versionCode versionName:$versionName, cost time:${System.currentTimeMillis() - startTime}")
            }
            hostVersionCode = versionCode
            hostVersionName = versionName
        } catch (ignored: Throwable) {
            hostVersionCode = 0
            hostVersionName = "0"
        }
        // Records when the check started, not when it finished.
        checkTime = startTime
        checked = true
    }

    fun getClient(): BridgeHost {
        return clientLazy.value
    }

    /**
     * Returns the same single `BridgeHost` instance as `getClient`.
     */
    fun getReporter() = getClient()

    fun getAssistUri(path: String?): Uri {
        // A null or empty path gives the bare provider URI; "a/b" gives the same URI with "/a/b"
        // appended.
        return if (path.isNullOrEmpty()) {
            Uri.parse("content://com.meta.box.function.assist.provider.DataProvider")
        } else {
            Uri.parse("content://com.meta.box.function.assist.provider.DataProvider/$path")
        }
    }

    interface StatusCallback {

        fun onResult(status: String, errorCode: Int, errMsg: String)
    }
}
