/*
 * Turns the outcome of one package download into a single analytics event sent through Pandora. It
 * reads the stored start timestamp, the per-package duration map, a per-state counter and a
 * stop-by-user flag. Then it writes back the updated counter and total duration and clears the
 * timestamp and the flag. Every read comes before the matching reset, so the event still reports
 * what the earlier calls stored.
 */
package api.monitor

import android.os.StatFs
import android.text.TextUtils
import app.kvstore.KvStores
import app.util2.GsonUtils
import app.util2.PathConstants
import com.google.gson.reflect.TypeToken
import com.meta.box.assist.function.analytics.resid.ResIdBean
import com.meta.box.assist.function.analytics.resid.ResIdUtils
import velraro.ErrorCodeException
import app.net.Logger
import analytics.core.Pandora
import org.koin.core.context.GlobalContext
import stacktrace.printTrace
import java.io.ByteArrayOutputStream
import java.io.PrintStream

object DownloadReporter {
    /**
     * KvStores is looked up in the Koin global context on first use, so Koin must be started
     * before the first report.
     */
    private val serviceLazy = lazy { GlobalContext.get().get<KvStores>() }
    private val service by serviceLazy

    fun reportDownloadResult(
        packageName: String, downloadState: Int, fileSize: Long,
        error: ErrorCodeException? = null, isUpdate: Boolean, isBackground: Boolean = true
    ) {
        // An empty package name returns before anything is read, written or sent.
        if (TextUtils.isEmpty(packageName)) {
            return
        }
        val timestampJson = service.downloadKV.mmkv.getString("download_game_timestamp_${packageName}_$isBackground", null)
        // A missing or unparsable timestamp JSON gives an empty map, so no "time" entry is found
        // and the start time becomes now.
        val map: HashMap<String, String> = try {
            GsonUtils.gson.fromJson<HashMap<String, String>>(timestampJson, object : TypeToken<HashMap<String, String>>() {}.type)
        } catch (e: Exception) {
            Logger.logger.error(e)
            null
        } ?: HashMap()

        val newMap = service.downloadKV.getNewDownloadMap(packageName, isBackground)
        // The counter is kept per state and per package, so a stored 2 becomes 3, is written back
        // below and is reported as stateCount.
        val stateCount = service.downloadKV.mmkv.getLong("key_record_download_state_count_prefix_${downloadState}_$packageName", 0L).plus(1)
        // An unparsable start time also falls back to now, which makes downloadTime 0.
        val startTime = map["time"]?.let {
            runCatching { it.toLong() }.getOrDefault(System.currentTimeMillis())
        } ?: System.currentTimeMillis()

        val downloadTime = System.currentTimeMillis() - startTime

        // This is read before it is reset further down, so an interrupt can still be reported as
        // byUser.
        val isStoppedByUser = service.downloadKV.mmkv.getBoolean("key_download_stop_by_user_prefix_$packageName", false)

        // A stored "5000" plus a downloadTime of 1200 gives 6200, while a stored value that can't
        // be parsed gives just the downloadTime.
        val totalDuration = newMap["totalDuration"]?.let {
            runCatching { it.toLong() + downloadTime }.getOrNull()
        } ?: downloadTime

        newMap["totalDuration"] = totalDuration.toString()

        // A success drops the accumulated map, so the next download's total starts again; every
        // other state keeps it for later attempts.
        if (downloadState == 1) {
            service.downloadKV.saveNewDownloadMap(packageName, isBackground, null)
        } else {
            service.downloadKV.saveNewDownloadMap(packageName, isBackground, newMap)
        }
        service.downloadKV.mmkv.putLong("key_record_download_state_count_prefix_${downloadState}_$packageName", stateCount)

        service.downloadKV.saveDownloadTimestamp(packageName, isBackground, null)
        if (isStoppedByUser) {
            service.downloadKV.mmkv.putBoolean("key_download_stop_by_user_prefix_$packageName", false)
        }
        val downloadResIdBean = service.getAnalyticKV().getDownloadResIdBean(packageName) ?: ResIdBean()
        val extras = HashMap<String, Any>()
        ResIdUtils.buildAnalyticsParams(downloadResIdBean, true).forEach { (k, v) -> v?.let { extras[k] = it } }
        when (downloadState) {
            1 -> {
                extras["downloadStatus"] = "success"
                service.downloadKV.removeStartDownload(packageName)
            }

            0 -> {
                extras["downloadStatus"] = "failed"
                // With no error, the code and type fields are empty strings; a code of
                // 0x0000000300000005 gives a type of 3.
                extras["downloadErrorCode"] = error?.errorCode ?: ""
                // the error type sits in the upper 32 bits of the error code
                extras["downloadErrorCodeType"] =
                    error?.let { (it.errorCode shr 32) and 0xFFFFFFFF }
                        ?.toInt() ?: ""
                extras["downloaderrortype"] = error?.errorType ?: ""
                extras["downloaderrormsg"] = error?.errorMsg ?: ""
                // If printing the trace fails, the field is an empty string; with no error at all,
                // it is the text "null".
                extras["errorstack"] = error?.let {
                    kotlin.runCatching {
                        val baos = ByteArrayOutputStream()
                        it.printTrace(PrintStream(baos), 1024)
                        String(baos.toByteArray())
                    }.getOrNull() ?: ""
                } ?: "null"
                // Free space is available blocks times block size, so 1000 blocks of 4096 bytes
                // gives 4096000. An empty path or a StatFs failure gives -1.
                extras["downloaderrorsdfreesize"] = PathConstants.dataDirectory.takeIf { it.isNotEmpty() }?.let {
                    try {
                        StatFs(it)
                    } catch (e: Exception) {
                        null
                    }
                }?.let { it.availableBlocksLong * it.blockSizeLong }
                    ?: -1L
                service.downloadKV.removeStartDownload(packageName)
            }

            // Only success and failure remove the start-download record; an interrupt or another
            // state keeps it.
            2 -> {
                extras["downloadStatus"] = "interrupt"
                extras["intercepttype"] = if (isStoppedByUser) "byUser" else "downloadOther"
            }

            else -> {
                extras["downloadStatus"] = "other"
            }
        }
        // These shared fields go in after the resource-ID params, so they overwrite any keys with
        // the same name.
        extras["stateCount"] = stateCount
        extras["packageName"] = packageName
        extras["downloadTime"] = downloadTime
        extras["isBackground"] = if (isBackground) "yes" else "no"
        extras["totalDuration"] = totalDuration
        extras["filesize"] = fileSize
        extras["installtype"] = "virtual"
        extras["downloadtype"] = if (isUpdate) "update" else "download"
        extras["download_categoryid"] = downloadResIdBean.getCategoryID()
        Pandora.send(AssistEvents.downloadResultEvent) {
            put(extras)
        }
    }
}
