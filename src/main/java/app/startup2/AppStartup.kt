/*
 * Builds and configures the shared startup object for the current process. It resolves the process
 * name, decides whether debug logging is on, fills in the build identity and the two preset
 * projects, and then classifies this launch as first open, update, ABI change or error. It does
 * this by comparing marker files under the app's files directory with the current build values.
 * The configured object is published to StartupHolder before the "attachContext" project runs
 * synchronously, so code reached from that project sees the final processType and startupStates.
 */
package app.startup2

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Environment
import android.os.Process
import assist.ProcessTypeResolver
import app.global.StartupHolder
import app.startup.Startup
import app.startup.StartupBuilder
import app.startup.StartupEvent
import app.util2.ProcessUtil
import com.meta.box.assist.BuildConfig
import kotlinx.coroutines.runBlocking
import java.io.File
import timber.log.Timber

/** ----------------------[ Application Startup ]----------------------- */
class AppStartup(val application: Application) {

    fun startup() {
        // The name comes first from the ActivityManager entry whose pid matches this process. If
        // that lookup throws or finds nothing, the command-line name is used, and only when both
        // fail does startup abort with an exception.
        val processName = kotlin.runCatching {
            val manager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            manager.runningAppProcesses
        }.getOrNull()?.firstOrNull { process ->
            process.pid == Process.myPid() && process.processName != null
        }?.processName ?: ProcessUtil.getCmdlineProcessName()
        ?: throw Exception("finally init process type failed")
        // Debug is on when the build flag is set or when a debug.txt file exists at the root of
        // external storage; a failure while checking storage counts as false.
        val isDebug = BuildConfig.LOG_DEBUG || kotlin.runCatching {
            File(Environment.getExternalStorageDirectory(), "debug.txt").exists()
        }.getOrDefault(false)
        if (isDebug) {
            // 清空已挂载的日志树, 重新挂载调试日志树
            val forest = Timber.Forest
            // Removing all existing trees before planting DebugTree leaves the debug tree as the
            // only logger.
            forest.uprootAll()
            forest.plant(Timber.DebugTree())
        }
        StartupBuilder().startup.apply {
            this.application = this@AppStartup.application
            this.buildTime = "2024_09_24_19_01"
            this.versionName = "2.64.0.1"
            this.versionCode = 2640001
            this.buildAbi = "armeabi-v7a"
            this.isDebugEnabled = isDebug
            this.processName = processName
            this.processTypeFactory = ProcessTypeResolver(
                this@AppStartup.application.packageName
            )
            // 预埋启动项目
            listOf(
                StartupProjects.assistProject,
                StartupProjects.virtualAppProject
            ).forEach { project ->
                project.startup = this
                projects.add(project)
            }
            // 解析进程类型
            processType = processTypeFactory(processName)
            Timber.tag("MetaStartup")
            Timber.d("initEvent")
            // Open is recorded on every launch, and the checks below may append more events after
            // it.
            startupStates.add(StartupEvent.Open)
            // 通过项目目录文件判断
            kotlin.runCatching {
                val projectDir = java.io.File(application.filesDir, "d_meta_startup_info")
                // With no marker directory, existing databases or mmkv data means an install over
                // an earlier one, while neither means a fresh install.
                if (!projectDir.exists()) {
                    val dataDir = java.io.File(application.filesDir.parentFile, "databases")
                    val kvStoreDir = java.io.File(application.filesDir, "mmkv")
                    if (dataDir.exists() || kvStoreDir.exists()) {
                        // 当前目录不存在, 但是存在其他目录数据，说明是覆盖安装
                        startupStates.add(StartupEvent.UpdateFirstOpen)
                        Timber.tag("MetaStartup")
                        Timber.d("initEvent dir not exists  update first open")
                        if (hasChangedLibs()) {
                            Timber.tag("MetaStartup")
                            Timber.d("initEvent dir not exists, so not current, abi changed first open")
                            startupStates.add(StartupEvent.AbiChangedFirstOpen)
                        }
                    } else {
                        // 全新安装
                        startupStates.add(StartupEvent.FirstOpen)
                        Timber.tag("MetaStartup")
                        Timber.d("initEvent first open")
                    }
                } else {
                    // 通过文件对比判断是否为覆盖更新
                    val children = projectDir.listFiles()
                    // A marker directory that exists but lists no children, or cannot be listed,
                    // is treated as an error.
                    if (children.isNullOrEmpty()) {
                        startupStates.add(StartupEvent.ERROR)
                        Timber.tag("MetaStartup")
                        Timber.w("initEvent error files exists but files empty, do update")
                    } else {
                        // Values are encoded in file names. For example, a child named bt-X gives
                        // lastBuildId X, and a missing file gives an empty string.
                        val lastBuildId = children.firstOrNull { it.name.startsWith("bt-") }?.name
                            ?.replace("bt-", "") ?: ""
                        val (lastVersionName, lastVersionCode) = Startup.parseVersionInfo(children)
                        val lastBuildAbi =
                            children.firstOrNull { it.name.startsWith("ba-") }?.name?.replace(
                                "ba-",
                                ""
                            ) ?: ""
                        // If any stored value is missing, the comparison cannot be made, so ERROR
                        // is recorded instead of an update event.
                        if (lastBuildId.isEmpty() || lastVersionName.isEmpty() || lastVersionCode == 0 || lastBuildAbi.isEmpty()) {
                            startupStates.add(StartupEvent.ERROR)
                            Timber.tag("MetaStartup")
                            Timber.w("initEvent error get info, do update")
                        } else if (lastBuildId == buildTime && lastVersionName == versionName && lastVersionCode == versionCode && lastBuildAbi == buildAbi) {
                            // 无改变
                            Timber.tag("MetaStartup")
                            Timber.d("initEvent no changed")
                        } else {
                            // All four stored values are present but at least one differs, so this
                            // is an update. An ABI difference also records AbiChangedFirstOpen.
                            startupStates.add(StartupEvent.UpdateFirstOpen)
                            Timber.tag("MetaStartup")
                            Timber.d("initEvent apk changed")
                            if (lastBuildAbi != buildAbi) {
                                startupStates.add(StartupEvent.AbiChangedFirstOpen)
                                Timber.tag("MetaStartup")
                                Timber.d("initEvent abi changed, last $lastBuildAbi  cur $buildAbi")
                            }
                        }
                    }
                }
            }.onFailure { error ->
                Timber.tag("MetaStartup")
                // Any exception in the classification, such as a file access failure, records
                // ERROR rather than aborting startup.
                Timber.e(error, "initEvent failed")
                startupStates.add(StartupEvent.ERROR)
            }
            // Publishing must happen before attachContext runs, so that code it reaches can read
            // this instance through StartupHolder.
            StartupHolder.startup = this
            val attachProject = findProject("attachContext")
            // runBlocking makes the attach step finish before startup() returns, and it blocks the
            // calling thread until then.
            runBlocking { attachProject.execute() }
            Timber.tag("MetaStartup")
            val current = checkNotNull(StartupHolder.startup) { "startup has not been started" }
            Timber.d("processName:%s, processType:%s", processName, current.processType)
        }
    }
}
