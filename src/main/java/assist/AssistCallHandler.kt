/*
 * Dispatches remote calls named by a string and answers each one with a Bundle under fixed keys.
 * invoke switches on the method name and hands heavier work to coroutine helper classes. For most
 * of them it blocks the calling thread with runBlocking on the IO dispatcher until they finish;
 * only the ad-free count update is launched without waiting. Unknown methods and several failure
 * paths leave the result null. saveAppData reads the incoming zip once to check entry paths, then
 * opens the URI again to extract it.
 */
package assist

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import app.callback.AdFreeCountUpdateCoroutine
import assist.MainProcessHub
import androidx.core.os.bundleOf
import app.download.GameDownloaderInteractor
import app.host.provider.HostDataProvider
import org.koin.core.context.GlobalContext
import app.net.Logger
import app.util2.PackageParserHelper
import app.util2.ProcessUtil
import app.util2.ZipUtils
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.DownloadTask
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import brilaria.delegate.KernelHolder

/**
 * As a four-argument function type, an instance can be passed wherever a (method, flag, pkg,
 * extras) -> Bundle? callback is expected; application supplies the context for package, content
 * and system service access.
 */
class AssistCallHandler(val application: Application) : (String?, Int, String?, Bundle?) -> Bundle? {

    override fun invoke(method: String?, flag: Int, pkg: String?, extras: Bundle?): Bundle? {
        var result: Bundle? = null
        val context = application
        when (method) {
            "isAppSoOk" -> {
                // Always checks the 32-bit ARM ABI; a null pkg is looked up as an empty string.
                val abi = "armeabi-v7a"
                val matchesAbi = KernelHolder.matchesAbi(pkg ?: "", abi)
                result = bundleOf("metaapp_assist_boolean_extras_key" to matchesAbi)
            }
            "isAppSoOkForAbi" -> {
                // Maps the flag to an ABI name: 32 gives armeabi-v7a, 64 gives arm64-v8a, and any
                // other value such as 0 falls back to armeabi-v7a.
                val abi = if (flag == 32) abi32 else if (flag == 64) abi64 else "armeabi-v7a"
                val matchesAbi = KernelHolder.matchesAbi(pkg ?: "", abi)
                result = bundleOf("metaapp_assist_boolean_extras_key" to matchesAbi)
            }
            "getPackageSupportedAbiList" -> {
                var abis: List<String>? = null
                if (pkg != null) {
                    Logger.debug("getApkAbi pkg:$pkg")
                    val apkFile = KernelHolder.getApkLocator().fileFor(pkg)
                    val jniList = try {
                        ZipFile(apkFile).use {
                            val set = hashSetOf<String>()
                            // Scans every entry of the APK; a file such as lib/arm64-v8a/libfoo.so
                            // adds arm64-v8a, and the set keeps each ABI once no matter how many
                            // libraries it holds.
                            it.entries().iterator().forEach { e ->
                                if (e.isDirectory) {
                                    if (e.name == abi64 || e.name == abi32 || e.name == abiArmeabi) {
                                        set.add(e.name)
                                    }
                                } else if (e.name.startsWith("lib/$abi64/")) {
                                    set.add(abi64)
                                } else if (e.name.startsWith("lib/$abi32/")) {
                                    set.add(abi32)
                                } else if (e.name.startsWith("lib/$abiArmeabi/")) {
                                    set.add(abiArmeabi)
                                }
                            }
                            set
                        }
                    } catch (e: Throwable) {
                        null
                    }
                    // A known package always yields a list, empty if unreadable; only a null pkg
                    // leaves the bundle value null.
                    abis = jniList?.let { ArrayList(it) } ?: emptyList()
                }
                result = bundleOf("metaapp_assist_extras_key" to abis?.toTypedArray())
            }
            "onHeartBest" -> {
                result = bundleOf("metaapp_assist_boolean_extras_key" to true)
            }
            "getPackageInfo" -> {
                var pkgInfo: PackageInfo? = null
                if (pkg != null) {
                    Logger.debug("getPackageInfo pkg:$pkg flag:$flag")
                    val apkFile = KernelHolder.getApkLocator().fileFor(pkg)
                    // The system parser is tried first, with flag passed through as the
                    // PackageManager flags; PackageParserHelper is used only when it returns null.
                    pkgInfo =
                        context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, flag)
                    if (pkgInfo == null) {
                        pkgInfo = PackageParserHelper.getPackageInfo(apkFile, flag)
                    }
                    if (pkgInfo != null) {
                        // Both source paths point at the APK file, so the returned info refers to
                        // where the archive actually lives.
                        pkgInfo.applicationInfo?.sourceDir = apkFile.absolutePath
                        pkgInfo.applicationInfo?.publicSourceDir = apkFile.absolutePath
                    }
                }
                result = bundleOf("metaapp_assist_extras_key" to pkgInfo)
            }
            "deleteAppButSaveUserData" -> {
                // Blocks the caller until OnCallSuspend finishes; a null pkg is passed on as an
                // empty string.
                val success = runBlocking(Dispatchers.IO) {
                    OnCallSuspend(pkg.orEmpty()).invoke(this)
                }
                result = bundleOf(
                    "metaapp_assist_boolean_extras_key" to success
                )
            }
            "getAppDataFileUri" -> {
                // Any exception from building the archive or the URI is swallowed, leaving result
                // null instead of a bundle.
                val uri = runCatching {
                    runBlocking(Dispatchers.IO) {
                        AppDataFileUriCoroutine(pkg, this@AssistCallHandler).invoke()
                    }
                }.getOrNull()
                if (uri != null) {
                    result = bundleOf("metaapp_assist_uri_key" to uri)
                }
            }

            "saveAppData" -> {
                Logger.debug("OnCallImpl saveAppData " + Thread.currentThread().name)
                if (pkg != null) {
                    val uri: Uri? = extras?.getParcelable("metaapp_assist_uri_key")
                    if (uri != null) {
                        val rootFolder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            context.dataDir.absolutePath
                        } else {
                            context.applicationInfo.dataDir
                        }
                        // This first pass only reads entry names and consumes the stream, so
                        // extraction has to open the URI again.
                        val entriesInside = context.contentResolver.openInputStream(uri)?.use {
                            zipEntriesStayInside(rootFolder, it)
                        }
                        // Only an explicit false stops the call; if the first open returns null,
                        // the check yields null and extraction is still attempted.
                        if (entriesInside == false) {
                            result = bundleOf(
                                "metaapp_assist_boolean_extras_key" to false
                            )
                        } else {
                            context.contentResolver.openInputStream(uri)?.use {
                                val success = ZipUtils.unzip(rootFolder, it)
                                result = bundleOf(
                                    "metaapp_assist_boolean_extras_key" to success
                                )
                            }
                        }
                    }
                }
            }

            "removeCacheAppDataFile" -> {
                Logger.debug("OnCallImpl removeCacheAppDataFile out " + Thread.currentThread().name)
                // Blocks until RemoveCacheCoroutine finishes and returns its bundle as is.
                result = runBlocking(Dispatchers.IO) { RemoveCacheCoroutine(pkg).invoke() }
            }

            "isDownloading" -> {
                // Throws if Koin has not been started, instead of reporting false.
                val koinApplication =
                    GlobalContext.getKoinApplicationOrNull() ?: throw IllegalStateException(
                        "KoinApplication has not been started"
                    )
                val gameDownloaderInteractor =
                    koinApplication.koin.get<GameDownloaderInteractor>()
                val status = gameDownloaderInteractor.downloadQueue.getTaskState(pkg ?: "")
                // Both ACTIVE and INACTIVE states count as downloading; any other state, including
                // the one reported when no task exists for the package, gives false.
                val isDownloading =
                    status == DownloadTask.Status.ACTIVE || status == DownloadTask.Status.INACTIVE
                result = bundleOf(
                    "metaapp_assist_boolean_extras_key" to isDownloading
                )
            }

            "anyGameRunning" -> {
                val isAnyGameRunning = runCatching {
                    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val processNameList = activityManager.runningAppProcesses.map { item -> item.processName }
                    // True when any running process matches this app's own package name as judged
                    // by ProcessUtil; any exception along the way yields false.
                    val res = processNameList.any { name ->
                        ProcessUtil.matchesProcess(name, context.packageName)
                    }
                    Logger.debug("check_kill assist anyGameRunning processNameList: $processNameList $res")
                    return@runCatching res
                }.getOrElse { e ->
                    Logger.error("check_kill assist anyGameRunning $e")
                    false
                }
                Logger.debug("check_kill assist anyGameRunning $isAnyGameRunning")
                result = bundleOf(
                    "metaapp_assist_boolean_extras_key" to isAnyGameRunning
                )
            }

            "onAdFreeCountUpdateByGame" -> {
                HostDataProvider.registerAccountObserver(context, false)
                Logger.debug("OnCallImpl onAdFreeCountUpdateByGame $pkg, $flag, $extras")
                if (!pkg.isNullOrEmpty()) {
                    // Launched on the shared scope without waiting, so the caller gets a null
                    // result right away while the update keeps running.
                    MainProcessHub.scope.launch {
                        AdFreeCountUpdateCoroutine(pkg, method, flag, pkg, extras).invoke()
                    }
                }
            }
        }
        return result
    }

    /**
     * Walks every entry and resolves it against the canonical root. An entry such as ../x resolves
     * outside root and returns false at once, and an IOException while reading also gives false.
     * An empty archive returns true.
     */
    private fun zipEntriesStayInside(rootFolder: String, input: InputStream): Boolean {
        return try {
            val root = File(rootFolder).canonicalFile
            val zip = ZipInputStream(input)
            var entry = zip.nextEntry
            while (entry != null) {
                val target = File(root, entry.name).canonicalFile
                // The separator suffix stops a sibling directory whose name starts with the root
                // path, like /data/app2 beside /data/app, from passing the prefix test.
                if (target != root && !target.path.startsWith(root.path + File.separator)) {
                    return false
                }
                entry = zip.nextEntry
            }
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * ABI names shared with CrashHandlerInit, which tags crash events with abi32.
     */
    companion object {
        const val abi32 = "armeabi-v7a"
        const val abi64 = "arm64-v8a"
        const val abiArmeabi = "armeabi"
    }
}
