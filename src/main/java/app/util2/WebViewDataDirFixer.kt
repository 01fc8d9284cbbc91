/*
 * Gives each process its own WebView data directory suffix on API 28 and above by holding an
 * exclusive file lock inside the chosen directory. fixDataDir tries the process name first. If
 * DataDirLocker cannot take the lock, it retries under a new name made unique with
 * System.nanoTime(). It then hands the chosen name to the caller's block. The locker is stored in
 * a singleton field, so only the first call per process does any work. The lock's stream is left
 * open so the lock stays held for the life of the process.
 */
package app.util2

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Process
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileLock

@SuppressLint("LogNotTimber")
object WebViewDataDirFixer {

    private val TAG = "WebViewDataDirFixer"

    /**
     * Set on the first call and never cleared, so later calls return at once, even when every
     * locking attempt failed.
     */
    private var dataDirLocker: DataDirLocker? = null

    fun fixDataDir(
        context: Context,
        packageName: String?, processName: String?,
        setWebViewDataDirBlock: (webViewDataDir: String) -> Unit
    ) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        if (dataDirLocker == null) {
            // A null process name falls back to "unknown", which becomes both the locker's
            // recorded name and the first suffix tried.
            val baseName = processName ?: "unknown"
            dataDirLocker = DataDirLocker(baseName)

            var dataDirToUse = baseName
            // Retry to lock the data directory of this process.
            var i = 0
            // Makes up to 20 attempts. If all 20 fail, the last generated name is still passed to
            // the block below.
            while (i < 20) {
                try {
                    // Get a web data directory for the current process.
                    val dataDir =
                        context.getDir(WEBVIEW_DATA_DIR_BASE + dataDirToUse, Context.MODE_PRIVATE)
                    // Get the canonical path of dataDir.
                    val dataDirCanonicalPath = dataDir.canonicalPath
                    // Locks a file inside the prefixed directory; for example, baseName "main"
                    // locks inside getDir("webview_main"). Any exception, including the
                    // RuntimeException thrown when the lock is held elsewhere, moves on to a fresh
                    // name.
                    dataDirLocker?.lockDataDir(dataDirCanonicalPath)
                    break
                } catch (e: Exception) {
                    Log.w(
                        TAG,
                        "Failed to set web directory processName:${processName} packageName:${packageName} dataDirToUse:${dataDirToUse} times:$i"
                    )
                    // Switch a new web data directory next time.
                    dataDirToUse = baseName + "_" + System.nanoTime()
                }
                i++
            }

            // Finally, set the data directory for this web process.
            try {
                // The block receives the bare suffix without the "webview_" prefix, and its
                // exceptions are only logged.
                setWebViewDataDirBlock(dataDirToUse)
                Log.w(
                    TAG,
                    "Set web data directory to ${dataDirToUse} on process ${processName},PackageName:${packageName}"
                )
            } catch (e: Exception) {
                Log.w(
                    TAG,
                    "Failed to set web directory processName:${processName} packageName:${packageName} dataDirToUse:${dataDirToUse}"
                )
            }
        }
    }


    /**
     * Holds the FileLock in a field so that it remains referenced after lockDataDir returns.
     */
    private class DataDirLocker internal constructor(private val processName: String) {
        private var fileLock: FileLock? = null

        @Throws(RuntimeException::class)
        fun lockDataDir(dataDirectorySuffix: String) {
            val lockFile =
                File(dataDirectorySuffix, "webview_data_fake.lock")
            var stream: RandomAccessFile? = null
            stream = try {
                RandomAccessFile(lockFile, "rw")
            } catch (e: IOException) {
                throw RuntimeException("Failed to create lock file $lockFile", e)
            }
            // Only try for ~2s, as otherwise this can get stuck due to another process
            // having locked this directory (see https://crbug.com/558377).
            val tries = 16
            val sleepMillis = 100
            // Makes 16 attempts 100 ms apart, about 1.5 s in total, and skips the sleep after the
            // last attempt. An interrupted sleep just starts the next attempt.
            for (i in 1..tries) {
                try {
                    fileLock = stream.channel.tryLock()
                } catch (e: IOException) {
                    // Ignore: no need to log every time we fail.
                }
                if (fileLock != null) {
                    try {
                        // Truncates the file before writing this process's pid and name, so a
                        // competing process can read who owns the lock.
                        stream.setLength(0)
                        stream.writeInt(Process.myPid())
                        stream.writeUTF(processName)
                    } catch (e: IOException) {
                        Log.w("WebViewDataDirLocker", "Failed to write info to lock file", e)
                    }
                    return
                } else if (i == tries) {
                    break
                }
                try {
                    Thread.sleep(sleepMillis.toLong())
                } catch (e: InterruptedException) {
                    // Keep trying.
                    continue
                }
            }
            val errorBuilder = StringBuilder(
                ("Using WebView from more than one process at once with the same "
                        + "data directory is not supported. https://crbug.com/558377 : Current process "
                        + processName + " (pid " + Process.myPid() + "), lock owner ")
            )
            try {
                // Reads the owner record from the start of the file, where the previous owner
                // wrote it, because nothing was written by this process.
                val pid = stream.readInt()
                errorBuilder.append(stream.readUTF()).append(" (pid ").append(pid).append(")")
                try {
                    // Signal 0 only probes the pid. ESRCH means no such process exists, and EPERM
                    // means a process exists but may not be signalled.
                    Os.kill(pid, 0)
                } catch (errnoException: ErrnoException) {
                    val errno = errnoException.errno
                    if (errno == OsConstants.ESRCH) {
                        errorBuilder.append(" doesn't exist!")
                    } else if (errno == OsConstants.EPERM) {
                        errorBuilder.append(" pid has been reused!")
                    } else {
                        errorBuilder.append(" status unknown!")
                    }
                }
            } catch (e: IOException) {
                errorBuilder.append(" unknown")
            }
            try {
                stream.close()
            } catch (e: IOException) {
                // Ignore: the lock was not taken.
            }
            // Thrown after the stream is closed, so the caller's retry loop goes on to a new
            // directory name.
            throw RuntimeException(errorBuilder.toString())
        }
    }
    private const val WEBVIEW_DATA_DIR_BASE = "webview_"
}
