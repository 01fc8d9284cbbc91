/*
 * Keeps the plugin loader's process-wide settings as mutable fields of one object. The lateinit
 * fields (context, application, assetsCoreInfo, apkFile, dataFile) throw when read before they are
 * assigned, so they must be set before the loader reads them. The handler fields are optional
 * callbacks: while valueGetHandler is unset, valueGet returns null.
 */
package plugin

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.meta.p4n.tags.enums.initialize.ProcessType
import java.io.File

/**
 * What the plugin loader knows about the app and this process; set by PreInitializer.
 */
object AppInfo {
    lateinit var context: Context
    lateinit var application: Application
    var processType: ProcessType? = null
    var processName: String = ""
    var abi: String = "armeabi-v7a"
    var debug = false
    var strictMode = false
    var versionName: String = ""
    lateinit var assetsCoreInfo: AssetsCoreInfo
    var callbacks: Any? = null
    var envInitHandler: ((String) -> Any?)? = null
    var valueGetHandler: ((String) -> Any?)? = null
    var pandoraToggleGetter: ((String, String) -> String)? = null
    var metaData: Bundle = Bundle()
    lateinit var apkFile: File
    lateinit var dataFile: File
    val activityResources = HashMap<String, Resources>()
    /**
     * Created on first use and bound to the main looper, so work posted here runs on the UI
     * thread.
     */
    val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** The engine core the plugin starts (BrilaRiaStarter). */
    object brilaRia {
        fun start() {
            brilaria.delegate.KernelHolder.instance.start()
        }
    }

    fun currentProcess() = processType

    fun supportedAbi() = abi

    fun valueGet(key: String): Any? = valueGetHandler?.invoke(key)
}
