/*
 * Collects device and app attributes for analytics from the shared Pandora context and config.
 * Build fields are read when an instance is created. The others are Lazy holders that compute
 * once, on the first .value. Most of them fall back to "unknown", "" or 0L when a lookup throws.
 */
package analytics.core

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import app.net.LogUtil
import com.meta.android.crash.NativeHandler
import java.util.Locale
import java.util.TimeZone

class DeviceProfile {
    /**
     * The config package name wins when it is non-null and non-empty; otherwise the context's name
     * is used, and !! throws if that is null.
     */
    val packageName = lazy {
        (Pandora.config.packageName.takeIf {
            !it.isNullOrEmpty()
        } ?: Pandora.context.packageName)!!
    }
    val versionName = lazy {
        try {
            // Version lookups use the context's package, not packageName above, so a config
            // override leaves them unchanged.
            val packageInfo =
                Pandora.context.packageManager.getPackageInfo(Pandora.context.packageName, 0)
            packageInfo.versionName ?: "unknown"
        } catch (exception: Throwable) {
            "unknown"
        }
    }
    val versionCode = lazy {
        try {
            val packageInfo =
                Pandora.context.packageManager.getPackageInfo(Pandora.context.packageName, 0)

            // Below API 28 the int versionCode is widened to Long; from 28 on, longVersionCode is
            // used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                packageInfo.versionCode.toLong()
            } else {
                packageInfo.longVersionCode
            }
        } catch (exception: Throwable) {
            0L
        }
    }

    val osVersion: String = Build.VERSION.RELEASE

    val sdkInt: Int = Build.VERSION.SDK_INT

    val timeZoneId = lazy {
        try {
            TimeZone.getDefault().id
        } catch (exception: Throwable) {
            "unknown"
        }
    }

    val language = lazy {
        Locale.getDefault().language ?: "unknown"
    }

    val brand: String = Build.BRAND

    val model: String = Build.MODEL

    /**
     * Computed once, such as "1080x2340" for width then height; a later rotation is not reflected.
     */
    val screenSize = lazy {
        val displayMetrics = Pandora.context.resources.displayMetrics
        "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"
    }

    val countryCode = lazy {
        val countryCode = try {
            val manager = Pandora.context.getSystemService(Context.TELEPHONY_SERVICE)
                    as TelephonyManager
            manager.networkCountryIso
        } catch (exception: Throwable) {
            ""
        }
        if (LogUtil.isDebugEnabled()) {
            LogUtil.logger.e(LogUtil.tag, "country code:$countryCode")
        }
        countryCode
    }

    val abi = lazy {
        try {
            NativeHandler.getABI()
        } catch (exception: Throwable) {
            "unknown"
        }
    }
}
