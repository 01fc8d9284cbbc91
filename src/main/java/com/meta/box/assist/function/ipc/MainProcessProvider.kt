/*
 * A ContentProvider whose only real work is in call, where it hands out
 * MainProcessHub.CallBackBinder and records lifecycle events that callers report about game
 * processes. Those records live in ProcessRegistry.processes, keyed "pkg-processId". An
 * APP_CREATED event puts a new GameProcessData under that key, and later activity events change
 * that entry; an activity event that arrives with no entry under its key does nothing. Reads and
 * writes of the map lock on the map itself. query, insert, update, delete and getType return fixed
 * values and touch no data.
 */
package com.meta.box.assist.function.ipc

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import assist.MainProcessHub
import app.net.Logger
import app.runtime.ProcessRegistry

class MainProcessProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        return true
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        return when (method) {
            "getMainProcessBinder" -> {
                bundleOf("EXTRAS_KEY_BINDER" to MainProcessHub.CallBackBinder)
            }

            "dispatchVAProcessEvent" -> {
                // A missing extras Bundle or a missing key falls back to "" for strings and -1 for
                // numbers, so a null extras passes these reads and is then rejected by the check
                // below.
                val pkg = extras?.getString("EXTRAS_KEY_PKG", "") ?: ""
                val gid = extras?.getLong("EXTRAS_KEY_GID", -1L) ?: -1L
                val processId = extras?.getInt("EXTRAS_KEY_PROCESS_ID", -1) ?: -1
                val processName = extras?.getString("EXTRAS_KEY_PROCESS_NAME", "") ?: ""
                val actName = extras?.getString("EXTRAS_KEY_ACT_NAME", "") ?: ""
                val actHash = extras?.getInt("EXTRAS_KEY_ACT_HASH", -1) ?: -1
                val actTaskId = extras?.getInt("EXTRAS_KEY_ACT_TASK_ID", -1) ?: -1
                // The event name comes in arg; only pkg, processId and arg are checked, so actHash
                // or actName may still be -1 or "" here. The early return leaves call with null.
                if (pkg.isNullOrEmpty() || processId == -1 || arg.isNullOrEmpty()) {
                    return null
                }
                Logger.d(
                    "event:$arg, pkg:$pkg, gid:$gid, pid:$processId, processName:$processName, actName:$actName, actTaskId:$actTaskId, actHash:$actHash"
                )
                // The key is built as package plus pid, for example "com.x.game" and 1234 give
                // "com.x.game-1234". The lock covers only this lookup; the calls below run on the
                // returned object after the lock is released.
                val gameData = synchronized(ProcessRegistry.processes) {
                    ProcessRegistry.processes["$pkg-$processId"]
                }
                // Paired events map to paired calls: CREATED/DESTROYED add or remove an activity,
                // RESUMED/PAUSED add or remove a foreground activity, and STARTED/STOPPED go to
                // addForegroundEntry/dropForegroundActivity. Unknown events change nothing.
                when (arg) {
                    "ACTIVITY_CREATED" -> {
                        gameData?.addActivity(actHash, actName)
                    }

                    "ACTIVITY_DESTROYED" -> {
                        gameData?.removeActivity(actHash, actName)
                    }

                    "ACTIVITY_RESUMED" -> {
                        gameData?.addForegroundActivity(actHash, actName)
                    }

                    "ACTIVITY_PAUSED" -> {
                        gameData?.removeForegroundActivity(actHash, actName)
                    }

                    "ACTIVITY_STARTED" -> {
                        gameData?.addForegroundEntry(actHash, actName)
                    }

                    "ACTIVITY_STOPPED" -> {
                        gameData?.dropForegroundActivity(actHash, actName)
                    }

                    "APP_CREATED_BEFORE", "APP_CREATED_AFTER" -> {
                        // Both creation events replace whatever entry the key holds with a new
                        // GameProcessData, so activity state recorded between BEFORE and AFTER is
                        // discarded when AFTER arrives.
                        synchronized(ProcessRegistry.processes) {
                            ProcessRegistry.GameProcessData(pkg, processId).also {
                                ProcessRegistry.processes["$pkg-$processId"] = it
                            }
                        }
                    }

                    else -> {}
                }

                // ContentProvider.call returns null by default, so a handled event gives the
                // caller the same result as an unknown method.
                super.call(method, arg, extras)
            }

            else -> super.call(method, arg, extras)
        }
    }

    override fun query(uri: Uri, projection: Array<out String?>?, selection: String?, selectionArgs: Array<out String?>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String?>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String?>?): Int = 1

    override fun getType(uri: Uri): String? = null
}
