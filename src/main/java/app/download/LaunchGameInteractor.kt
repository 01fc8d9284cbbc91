/*
 * Holds the key-value stores used by launch code and provides two static helpers. canLaunchGame
 * resumes a package the kernel reports as active and launches it otherwise. A missing name or any
 * exception gives false. isGameProcessRunning decides whether a package has a live process by
 * matching the pids of running processes against package names stored per pid in the game store.
 */
package app.download

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import app.kvstore.KvStores
import com.meta.box.assist.data.local.db.AppDatabase
import brilaria.delegate.KernelHolder
import timber.log.Timber

class LaunchGameInteractor(val metaKV: KvStores, db: AppDatabase) {

    companion object {

        fun canLaunchGame(packageName: String?, bundle: Bundle?): Boolean {
            if (packageName.isNullOrEmpty()) {
                return false
            }
            return runCatching {
                val gameBusinessType = bundle?.getString("gameBusinessType");
                // No startup parameters are compared here, so an active game is resumed as it is.
                if (KernelHolder.kernel.isAppActive(packageName)) {
                    KernelHolder.kernel.resumeOrLaunchApp(
                        packageName
                    )
                } else {
                    if(KernelHolder.kernel.isAppInstalled(packageName)) {
                        KernelHolder.kernel.launchApp(
                            packageName,
                            gameBusinessType.orEmpty()
                        )
                    } else {
                        KernelHolder.kernel.launchApp(
                            packageName,
                            gameBusinessType.orEmpty()
                        )
                    } == 0
                }
            }.getOrDefault(false)
        }


        /**
         * Returns false for an empty name. An exception while querying stops the scan and returns
         * whatever was found before it.
         */
        fun isGameProcessRunning(interactor: LaunchGameInteractor, context: Context, packageName: String): Boolean {
            var isRunning = false
            if(packageName.isNotEmpty()) {
                try {
                    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    var runningProcesses: List<ActivityManager.RunningAppProcessInfo> = am
                        .getRunningAppProcesses()
                    val allProcesses: MutableList<Pair<String?, Int>> = ArrayList()
                    for (runningProcess in runningProcesses) {
                        // 进程名与 pid
                        allProcesses.add(
                            Pair<String?, Int>(
                                runningProcess.processName, runningProcess
                                    .pid
                            )
                        )
                    }
                    for (info in allProcesses) {
                        // A process counts as the game's when its pid has a stored package entry
                        // equal to packageName. Process names are only logged, and the loop keeps
                        // scanning after a match.
                        val key = "key_game_process_pid_pkg_prefix_" + info.second
                        val pkName = interactor.metaKV.getGameStore()
                            .mmkv.getString(key, null)
                        if (pkName == packageName) {
                            isRunning = true
                        }
                        Timber.d("isRunning pid:${info.second}, processName:${info.first}")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return isRunning
        }
    }
}
