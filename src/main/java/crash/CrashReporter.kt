/*
 * Sets up crash capture once per process and turns each reported crash into a "crash" analytics
 * event. The constructor builds a Java-mode and a native-mode CrashCallback that point back here
 * and passes them to the setup calls, guarded so that only the first construction runs that setup.
 * reportCrash finds the process name and maps process type and native flag to a CrashType. It then
 * collects resource figures, fills in message, stack, hashed key and logcat, runs the registered
 * callbacks, sends the event and blocks for one second.
 */
package crash

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import com.meta.android.crash.NativeHandler
import com.meta.pandora.data.entity.Event
import com.meta.pandora.data.entity.Params
import analytics.core.AnalyticsCore
import analytics.core.Pandora2
import analytics.core.ProcessType
import app.event.EventWrapper
import app.net.formatBytesWithPercent
import app.net.KeyValueFormatter
import app.net.LogUtil
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.LinkedList

internal class CrashReporter(context: Context, processType: ProcessType) {

    /**
     * Each callback runs at the end of fill with the process type and the filled params, so it
     * sees every field and can add more before the event data is built.
     */
    val callbacks = arrayListOf<(ProcessType, CrashEventParams) -> Unit>()

    init {
        val javaReporter = CrashCallback(
            crashReporter = this, context = context, processType = processType, mode = 0,
        )
        val filters = arrayOf(
            "^xcrash\\.sample$",
            "^Signal Catcher$",
            "^Jit thread pool$",
            ".*(R|r)ender.*",
            ".*Chrome.*",
        )
        val nativeReporter = CrashCallback(
            crashReporter = this, context = context, processType = processType, mode = 1,
        )
        // The flag is checked and set while holding the class lock, so only the first
        // CrashReporter in the process runs this block. Later ones skip it, and their
        // CrashCallback objects are never passed on.
        synchronized(g4.j_2::class.java) {
            if (!g4.j_2.a) {
                g4.j_2.a = true
                var appContext = context
                val applicationContext = context.applicationContext
                if (applicationContext != null) {
                    appContext = applicationContext
                }
                g4.j_2.b = appContext.packageName
                if (TextUtils.isEmpty(g4.j_2.b)) {
                    g4.j_2.b = "unknown"
                }
                // No explicit app version or log directory is configured, so both fall back to defaults
                val appVersion: String? = if (TextUtils.isEmpty(null)) {
                    // A failed package lookup and an empty version name both give "unknown".
                    val versionName = try {
                        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
                    } catch (e: Exception) {
                        null
                    }
                    if (TextUtils.isEmpty(versionName)) "unknown" else versionName
                } else {
                    null
                }
                g4.j_2.d = appContext.applicationInfo.nativeLibraryDir
                val logDir: String? = if (TextUtils.isEmpty(null)) "${appContext.filesDir}/tombstones" else null
                val pid = Process.myPid()
                val currentProcessName = g4.i_2.f(appContext, pid)
                val fileManager = g4.d_2.i
                fileManager.e(logDir, 10, 10, 3, 512, 1000)
                // Lifecycle callbacks can only be registered on an Application, so other context
                // types skip this step.
                if (appContext is Application) {
                    val activityMonitor = g4.b_2.c
                    activityMonitor.a = LinkedList()
                    appContext.registerActivityLifecycleCallbacks(g4.a_2())
                }
                // The Java-mode reporter goes to this call, and the native-mode one goes to
                // NativeHandler together with the regex filters.
                g4.h_2.i.b(pid, currentProcessName, g4.j_2.b, appVersion, true, javaReporter)
                NativeHandler.i.a(
                    appContext, g4.j_2.b, appVersion, logDir, true, true, 10, filters, nativeReporter, false,
                )
                fileManager.f()
            }
        }
    }

    fun reportCrash(
        context: Context,
        processType: ProcessType,
        errorMessage: String,
        errorStack: String,
        crashKey: String,
        native: Boolean,
    ) {
        // Process
        val processName: String = run {
            // Any failure listing processes leaves processInfos null, and the name is then read
            // from /proc/self/cmdline.
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processInfos = try {
                manager.runningAppProcesses
            } catch (e: Throwable) {
                null
            }
            var result: String? = null
            // Stops at the first entry with this pid and a non-null name, while a matching entry
            // with a null name keeps the scan going.
            processInfos?.any { process ->
                if (process.pid == Process.myPid()) {
                    result = process.processName
                    return@any result != null
                }
                false
            }
            // /proc/self/cmdline is read whenever the process list gave no match or was unavailable
            if (result == null) {
                var stream: FileInputStream? = null
                try {
                    stream = FileInputStream("/proc/self/cmdline")
                    val cmdline = ByteArray(256)
                    var i = 0
                    // Reads one byte at a time until end of stream (-1), a zero byte or 256 bytes.
                    // Since cmdline separates arguments with zero bytes, only the first argument
                    // is kept, so "com.app:game\0--x" gives "com.app:game". If nothing is read,
                    // result stays null and orEmpty gives an empty name.
                    while (true) {
                        val data = stream.read()
                        if (data <= 0 || i >= 256) {
                            break
                        }
                        cmdline[i] = data.toByte()
                        i++
                    }
                    if (i > 0) {
                        result = String(cmdline, 0, i, Charsets.UTF_8)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                } finally {
                    try {
                        stream?.close()
                    } catch (throwable: Throwable) {
                        /* Nothing */
                    }
                }
            }
            result
        }.orEmpty()

        // MAIN maps to CrashType.MAIN for both kinds, and unlisted process types map to OTHER. For
        // example, GAME with native true gives GAME_NATIVE.
        val crashType: CrashType = if (native) {
            when (processType) {
                ProcessType.ROOT -> CrashType.ROOT_NATIVE
                ProcessType.BRIDGE -> CrashType.BRIDGE_NATIVE
                ProcessType.MAIN -> CrashType.MAIN
                ProcessType.GAME -> CrashType.GAME_NATIVE
                ProcessType.INIT -> CrashType.INIT_NATIVE
                else -> CrashType.OTHER
            }
        } else {
            when (processType) {
                ProcessType.ROOT -> CrashType.ROOT_JAVA
                ProcessType.BRIDGE -> CrashType.BRIDGE_JAVA
                ProcessType.MAIN -> CrashType.MAIN
                ProcessType.GAME -> CrashType.GAME_JAVA
                ProcessType.INIT -> CrashType.INIT_JAVA
                else -> CrashType.OTHER
            }
        }


        // Declared locally so it can read crashKey, errorMessage, errorStack, processName and
        // processType. It runs only after the resource fields have been put.
        fun CrashEventParams.fill() {
            isImmediately = true
            // MD5 of the crash key as lowercase hex; the raw key is kept if hashing fails
            var crashId = crashKey
            val hexDigits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
            try {
                val bytes = crashKey.toByteArray(Charsets.UTF_8)
                val digest = MessageDigest.getInstance("MD5")
                digest.update(bytes)
                val hash = digest.digest()
                val chars = CharArray(hash.size * 2)
                var index = 0
                // Each byte gives two hex digits, high nibble first. The mask drops sign-extended
                // bits, so byte -1 (0xFF) gives "ff" and the 16-byte digest gives 32 characters.
                for (b in hash) {
                    chars[index++] = hexDigits[(b.toInt() ushr 4) and 0xf]
                    chars[index++] = hexDigits[b.toInt() and 0xf]
                }
                crashId = String(chars)
            } catch (e: Exception) {
            }
            realPut("crash_id", crashId)
            // An empty message throws IllegalArgumentException after crash_id is already put, and
            // the event is then never sent.
            require(errorMessage.isNotEmpty()) {
                "errorMessage can't empty"
            }
            realPut("errorMessage", errorMessage)

            realPut("processName", processName)
            // An empty stack only triggers a debug warning and is still put.
            if (errorStack.isEmpty() && LogUtil.isDebugEnabled()) {
                LogUtil.logger.warn(LogUtil.TAG, "errorStack should not empty")
            }

            realPut("errorStack", errorStack)
            // Any exception while collecting the logcat text puts an empty string instead, so the
            // report still goes out.
            realPut(
                "logcat", try {
                    val pid = Process.myPid()
                    val builder = StringBuilder()
                    builder.append("logcat:\n")
                    g4.i_2.c(pid, builder, "main", 200, 'D')
                    g4.i_2.c(pid, builder, "system", 50, 'W')
                    g4.i_2.c(pid, builder, "events", 50, 'I')
                    builder.append("\n").toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
            )
            for (c in callbacks) {
                c(processType, this@fill)
            }
        }

        val manager = Pandora2.manager
        val event = Event("crash", "crash event")
        val params = CrashEventParams(event.kind).also {
            it.put("crashType", crashType.value)
            it.put(
                "app_play_time",
                SystemClock.elapsedRealtime() - manager.startTimeMillis,
            )
            // Resource fields are put only when the monitor and the matching state or range exist,
            // and missing ones are simply left out.
            manager.config.resourceMonitor?.state?.let { s ->
                it.put(
                    "available_memory",
                    s.available.formatBytesWithPercent(s.total)
                )
                it.put("used_memory", s.used.formatBytesWithPercent(s.total))
                // used_memory_detail joins each usedParts entry, formatted by KeyValueFormatter,
                // with single spaces, and is skipped when usedParts is null.
                s.usedParts?.run {
                    entries.joinToString(
                        " ", transform = KeyValueFormatter.instance
                    )
                }?.let { detail ->
                    it.put(
                        "used_memory_detail",
                        detail,
                    )
                }
            }
            // Both storage fields widen the pair to Long and format first relative to second.
            manager.config.resourceMonitor?.usageRange?.let { pair ->
                it.put(
                    "available_app_storage",
                    (pair.first.toLong()).formatBytesWithPercent(pair.second.toLong()),
                )
            }
        }
        manager.config.resourceMonitor?.availableRange?.let { pair ->
            params.put(
                "available_sdcard_storage",
                (pair.first.toLong()).formatBytesWithPercent(pair.second.toLong()),
            )
        }
        params.fill()
        require(params.data["errorMessage"] != null) {
            "errorMessage is require"
        }
        if (params.data["errorStack"] == null && LogUtil.isDebugEnabled()) {
            LogUtil.logger.warn(LogUtil.TAG, "errorStack had better be necessary")
        }
        // The event data combines manager state, the crash event and these params, and
        // EventWrapper sends it on the manager's event channel.
        val eventData = AnalyticsCore.buildEventData(
            manager,
            event,
            params,
        )
        EventWrapper(eventData, manager.eventChannel, manager).send()
        // The calling thread then blocks for one second, and an interruption during that time is
        // swallowed by runCatching.
        runCatching {
            Thread.sleep(1000)
        }
    }
}
