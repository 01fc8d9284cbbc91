/*
 * Runs when a plugin Application is created. On the first call in a process, it loads the plugin
 * package's startup parameters from the game key-value store into ServiceLocator and records which
 * package this pid belongs to. It then returns a VirtualLifecycleDispatcher that links the plugin
 * and host applications.
 */
package app.startup2

import android.app.Application
import android.os.Build
import android.os.Process
import android.view.LayoutInflater
import android.view.View
import activity.VirtualLifecycleDispatcher
import app.runtime.SafeViewInflater
import app.runtime.ServiceLocator
import timber.log.Timber

object PluginAttachCallback : (Application, Application) -> Any {
    override fun invoke(hostApplication: Application, plugin: Application): Any {
        // An empty currentProcessName means the parameters are not loaded yet. Both branches of
        // initStartupParams assign it, so later calls normally skip loading.
        if (ServiceLocator.currentProcessName.isEmpty()) {
            initStartupParams(plugin.packageName)
        }
        val virtualLifecycleDispatcher = VirtualLifecycleDispatcher(plugin, hostApplication)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            LayoutInflater.from(hostApplication).factory = SafeViewInflater()
        }
        View(plugin)
        return virtualLifecycleDispatcher
    }

    private fun initStartupParams(packageName: String) {
        val kvStore = ServiceLocator.kvStores.value.getGameStore()
        val startupInfo = kvStore.getStartupInfo(packageName)
        // Without stored info, the plugin's package name becomes the process name, and
        // startTimeMillis and devEnvConfig keep their previous values.
        if (startupInfo == null) {
            Timber.w("initStartupParams startupInfo is null packageName:$packageName")
            ServiceLocator.currentProcessName = packageName
        } else {
            Timber.d("startupInfo:$startupInfo")
            ServiceLocator.currentProcessName = startupInfo.packageName
            ServiceLocator.startTimeMillis = startupInfo.id
            ServiceLocator.devEnvConfig = startupInfo.params
        }
        val gameInfoKvStore = ServiceLocator.kvStores.value.getGameStore()
        val myPid = Process.myPid()
        // 记录当前进程 pid 对应的游戏包名
        if (packageName.isNotEmpty()) {
            // The key combines a fixed prefix with the pid, so pid 1234 is stored under
            // key_game_process_pid_pkg_prefix_1234, giving one entry per process id.
            gameInfoKvStore.getMmkv().putString("key_game_process_pid_pkg_prefix_$myPid", packageName)
        }
        Timber.d(
            "packageName:${packageName}, id:${ServiceLocator.startTimeMillis}, startupExtension:${ServiceLocator.devEnvConfig}"
        )
    }
}
