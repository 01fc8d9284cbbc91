/*
 * Loads the plugin once per process and then releases work that waited for it. initialize uses
 * double-checked locking on loaded. It touches the generated R classes, reports the load to the
 * host and loads the plugin through the lazy PluginLoader. It then opens conditionVariable and
 * runs runPendingCallbacks, which registers the plugin's @Initialize methods before dispatching
 * queued callbacks by the thread they were queued from. reportStartup separately packs native
 * library details into a PLUGIN_STARTUP event.
 */
package plugin

import android.os.ConditionVariable
import android.os.Handler
import android.os.Looper
import kernelevent.EventType
import com.meta.bridge.PluginArchiveInfoContentProvider
import com.meta.p4n.tags.Environment
import com.meta.p4n.tags.enums.initialize.ProcessType
import app.net.Logger
import meta.core.R
import files.FileFormats
import java.io.File
import java.util.zip.ZipFile

object PluginBootstrap {
    val lock = Any()
    val pendingCallbacks = HashSet<PendingCallback>()

    @Volatile
    var initialized = false

    class PendingCallback(val callback: () -> Unit) {
        /**
         * Captured when the callback is wrapped, so it records the thread it was queued from, not
         * the thread it later runs on.
         */
        val runOnMain = Looper.getMainLooper() == Looper.myLooper()
    }

    /**
     * Opened once the plugin is loaded and never closed in this object, so waiting on it after
     * loading returns at once.
     */
    val conditionVariable: ConditionVariable by lazy { ConditionVariable() }
    /**
     * The lambda supplies the version: the library version read from the plugin APK when there is
     * one, otherwise the version of the core bundled in assets.
     */
    val pluginInfo: PluginLoader by lazy {
        PluginLoader { info ->
            info.pluginApk?.file?.readLibVersion() ?: AppInfo.assetsCoreInfo.version
        }
    }

    val mainHandler = Handler(Looper.getMainLooper())

    var ready = false
        private set

    var loaded = false
        private set

    /** The engine's MetaCore comes with the plugin, so it answers once the plugin is loaded. */
    fun usesBrilaRia() = loaded

    fun trackLoadPlugin() {
        if (AppInfo.processType == ProcessType.H) return
        with(AppInfo) {
            val archiveInfo = PluginArchiveInfoContentProvider.packageInfo
            val hostApplication = application
            Logger.debug("trickLoad $processType")
            if (AppInfo.processType == ProcessType.H) return
            // A failing provider call is swallowed, so reporting never stops initialization.
            kotlin.runCatching {
                hostApplication.contentResolver.call(
                    PluginArchiveInfoContentProvider.ArchiveInfoUtils.getArchiveInfoUri(hostApplication),
                    "METHOD_NAME_TRACK_LOAD_PLUGIN",
                    null,
                    null
                )
            }
        }
    }


    /**
     * Prints the class and the hash of its first declared field; a class without fields prints
     * nothing.
     */
    fun logRFields(clazz: Class<*>) {
        val fields = clazz.declaredFields
        if (fields.isNotEmpty()) {
            val hash = fields[0].hashCode()
            println("init R $clazz $hash")
        }
    }

    /**
     * Suffixes of nested R classes, so "string" resolves to R$string in initialize.
     */
    val resourceTypes = arrayOf(
        "anim", "attr", "bool", "color", "dimen", "drawable", "id", "integer",
        "interpolator", "layout", "mipmap", "string", "style", "styleable"
    )

    /**
     * 运行所有的挂起任务
     */
    fun runPendingCallbacks() {
        // Init methods from the plugin archive are registered before any queued callback runs, and
        // the zip closes once the loader's constructor returns.
        ZipFile(pluginInfo.pluginFile).use {
            InitAnnotationLoader(it)
        }
        synchronized(pendingCallbacks) {
            for (pendingCallback in pendingCallbacks) {
                val isMainThread = Looper.getMainLooper() == Looper.myLooper()
                // Main-thread callbacks run inline or are posted to the main handler; the others
                // go to execAsync from the main thread and run inline from any other thread.
                if (pendingCallback.runOnMain) {
                    if (isMainThread) {
                        pendingCallback.callback.invoke()
                    } else {
                        mainHandler.post(pendingCallback.callback)
                    }
                } else {
                    if (isMainThread) {
                        execAsync(pendingCallback.callback)
                    } else {
                        pendingCallback.callback.invoke()
                    }
                }
            }
            // The flag is set and the set is cleared while the lock is still held, so nothing
            // added under that lock can fall between the dispatch and the clear.
            initialized = true
            pendingCallbacks.clear()
        }
    }

    fun reportStartup(hasUnzip: Boolean) {
        // Becomes "pass" when verifyFiles returns; otherwise it is the exception message, or
        // "error" when there is none.
        val soVerifyResult = kotlin.runCatching {
            pluginInfo.handler.verifyFiles(false)
            "pass"
        }.getOrElse {
            it.message ?: "error"
        }
        var mySoPath = ""
        var mySoLength = ""
        var mySoIsExists = ""
        var mySoFormat = ""
        // Reads the static field of core.export.init.Env that is tagged MY_SO; any exception
        // leaves this null and the four my_so values empty.
        val mySoFiles = try {
            val clazz = Class.forName("core.export.init.Env")
            val fields = clazz.fields
            val field = fields.find {
                it.isAnnotationPresent(Environment::class.java) &&
                    it.getAnnotation(Environment::class.java)?.tag == "MY_SO"
            }
            field?.get(null)
        } catch (e: Exception) {
            Logger.error(e, "Failed to get plugin env value:MY_SO")
            null
        } as Array<File>?
        mySoFiles?.let {
            // Each value has one comma-separated entry per file in the same order, e.g.
            // "/a.so,/b.so" with lengths "1024,2048".
            mySoPath = mySoFiles.joinToString(",") { it.absolutePath }
            mySoLength = mySoFiles.joinToString(",") { it.length().toString() }
            mySoIsExists = mySoFiles.joinToString(",") { it.exists().toString() }
            mySoFormat = mySoFiles.joinToString(",") { FileFormats.format(it).toString() }
        }

        val pluginSoFiles = pluginInfo.handler.soFiles
        val pluginSoPath = pluginSoFiles.joinToString(",") { it.absolutePath }
        val pluginSoLength = pluginSoFiles.joinToString(",") { it.length().toString() }
        val pluginSoIsExists = pluginSoFiles.joinToString(",") { it.exists().toString() }
        val pluginSoFormat = pluginSoFiles.joinToString(",") { FileFormats.format(it).toString() }

        // 获取apk内libs中的所有so文件
        val builtinSoPath = pluginInfo.handler.pluginFile.listNativeLibs().joinToString(",") { it.first }
        val event = EventType.create(EventType.PLUGIN_STARTUP)
        event.putParam(mySoPath, "my_so_path")
        event.putParam(mySoLength, "my_so_length")
        event.putParam(mySoIsExists, "my_so_is_exists")
        event.putParam(mySoFormat, "my_so_format")
        event.putParam(pluginSoPath, "plugin_so_path")
        event.putParam(pluginSoLength, "plugin_so_length")
        event.putParam(pluginSoIsExists, "plugin_so_is_exists")
        event.putParam(pluginSoFormat, "plugin_so_format")
        event.putParam(if (hasUnzip) 1 else 0, "unzipped_files_before_startup")
        // A version that can't be read is reported as an empty string.
        event.putParam(kotlin.runCatching { pluginInfo.handler.pluginFile.readLibVersion() }.getOrDefault(""),
            "current_kernel_version")
        event.putParam(AppInfo.assetsCoreInfo.version, "assets_kernel_version")
        event.putParam(builtinSoPath, "plugin_builtin_so_path")
        event.putParam(AppInfo.processName, "process_name")
        event.putParam(soVerifyResult, "check_result")
        EventType.send(event)
    }

    fun initialize() {
        if (loaded) return
        synchronized(this) {
            // Checked again inside the lock so that only one thread loads the plugin.
            if (loaded) return
            logRFields(R::class.java)
            for (name in resourceTypes) {
                kotlin.runCatching {
                    val clazz = Class.forName(R::class.java.name + "$" + name)
                    logRFields(clazz)
                }.onFailure {
                    println(it)
                }
            }
            trackLoadPlugin()
            // 加载插件文件
            pluginInfo.load()
            // Set only after load returns, so if load throws the next call tries again;
            // usesBrilaRia answers true from here on.
            loaded = true
            conditionVariable.open()
            runPendingCallbacks()
        }
    }
}
