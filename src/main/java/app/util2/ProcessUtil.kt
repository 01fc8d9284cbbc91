/*
 * Finds, matches and kills app processes by name. The current process name comes from
 * ActivityManager's running-process list. When that list or a matching entry is unavailable, it is
 * read from /proc/self/cmdline instead.
 */
package app.util2

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.text.TextUtils
import timber.log.Timber
import java.io.FileInputStream
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

object ProcessUtil {

    fun getCurrentProcessName(context: Context): String? {
        // If the process list throws or is null, the name is read from cmdline.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes =  try {
            activityManager.runningAppProcesses
        } catch (e: Throwable) {
            null
        } ?: return getCmdlineProcessName()
        // The cmdline is also read when no running process has this pid.
        return processes.find {
            it.pid == Process.myPid() && it.processName != null
        }?.processName ?: getCmdlineProcessName()
    }

    fun matchesProcess(processName: String, packageName: String): Boolean {
        // The whole name must match: for package com.app, "com.app:p3" and "com.app:p12" match,
        // but "com.app:p" and "com.app" do not.
        return Pattern.compile("$packageName:p\\d+").matcher(processName).matches()
    }

    fun getCmdlineProcessName(): String? {
        var inputStream: FileInputStream? = null
        return try {
            inputStream = FileInputStream("/proc/self/cmdline")
            val buffer = ByteArray(256)
            var len = 0
            var b = 0
            // cmdline holds NUL-separated arguments, so reading stops at the first zero byte (the
            // end of the process name), at end of file (-1), or after 256 bytes.
            while (inputStream.read().also { b = it } > 0 && len < buffer.size) {
                buffer[len++] = b.toByte()
            }
            // An empty read returns null rather than an empty string.
            if (len > 0) String(buffer, 0, len, StandardCharsets.UTF_8) else null
        } catch (throwable: Throwable) {
            Timber.e(throwable)
            null
        } finally {
            // Errors while closing are ignored so they cannot replace the result.
            kotlin.runCatching { inputStream?.close() }
        }
    }

    fun killProcess(context: Context, processName: String) {
        // Every failure here, including a missing process or a denied kill, is swallowed; the
        // return statements inside this inline lambda leave killProcess itself.
        kotlin.runCatching {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes =  try {
                activityManager.runningAppProcesses
            } catch (e: Throwable) {
                null
            } ?: return
            if (processes.isEmpty()) return
            // Only the first process whose name equals processName exactly is killed.
            val pid = processes.find {
                TextUtils.equals(it.processName, processName)
            }?.pid ?: return
            val packageName = context.packageName
            Process.killProcess(pid)
            // Also asks the system to kill background processes of the app's own package.
            activityManager.killBackgroundProcesses(packageName)
        }
    }
}
