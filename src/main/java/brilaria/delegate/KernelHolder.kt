package brilaria.delegate

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.os.Bundle
import app.util.CoreUtils
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils.ClassesDex
import com.meta.p4n.tags.enums.initialize.ProcessType
import plugin.PluginBootstrap
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Thin holder over the MetaDelegates providers: kernel and delegate are the engine facade,
 * instance starts the engine and reaches its installer.
 */
object KernelHolder {
    var processName: String = ""
    var application: Application? = null
    var processType: ProcessType? = null
    var abiChangedFirstOpen = false

    val kernel: IBrilaRiaDelegate get() = MetaDelegates.brilaRiaProvider.value
    val delegate: IBrilaRiaDelegate get() = MetaDelegates.brilaRiaProvider.value

    private val soChecked = HashSet<String>()

    object instance {
        @Volatile
        var mReloadFinish = false

        @JvmStatic
        fun start() {
            GameInstallHelper.engineStarted = true
            ClassesDex.setDexOptimizer(CoreUtils.INSTANCE)
        }

        /** Loads the plugin; engine calls wait for this. */
        @JvmStatic
        fun init() {
            PluginBootstrap.initialize()
            mReloadFinish = true
        }

        @JvmStatic
        fun virtualCore(): InstallManagerApi = MetaDelegates.installManagerProvider.value

        @JvmStatic
        fun apkHelper() = ApkHelper

        @JvmStatic
        fun getSdkVersion(): String = kernel.version()
    }

    object ApkHelper {
        /** SHA-1 (hex) of the zip's central directory, located through the end-of-central-directory record. */
        fun getCentralDirectorySha1(file: File): String {
            RandomAccessFile(file, "r").use { raf ->
                val tailSize = minOf(raf.length(), 0xFFFFL + 22).toInt()
                val tail = ByteArray(tailSize)
                raf.seek(raf.length() - tailSize)
                raf.readFully(tail)
                var eocd = tailSize - 22
                while (eocd >= 0 && !(tail[eocd] == 0x50.toByte() && tail[eocd + 1] == 0x4b.toByte() &&
                        tail[eocd + 2] == 5.toByte() && tail[eocd + 3] == 6.toByte())) eocd--
                require(eocd >= 0) { "no central directory in $file" }
                fun u32(at: Int) = (0..3).fold(0L) { acc, i -> acc or ((tail[at + i].toLong() and 0xff) shl (8 * i)) }
                val size = u32(eocd + 12)
                val offset = u32(eocd + 16)
                val cd = ByteArray(size.toInt())
                raf.seek(offset)
                raf.readFully(cd)
                return MessageDigest.getInstance("SHA-1").digest(cd).joinToString("") { "%02x".format(it) }
            }
        }
    }

    /** Where the engine keeps a game's apk. */
    class ApkLocator(private val app: Application) {
        fun fileFor(packageName: String) = File(app.applicationInfo.dataDir, "virtual/data/app/$packageName/base.apk")
    }

    fun getApkLocator() = ApkLocator(application!!)

    suspend fun on(packageName: String): Boolean = kernel.deleteAppButSaveUserData(packageName)

    suspend fun getAppDataFiles(packageName: String): List<String>? = kernel.getUserDataByPackage(packageName)

    fun matchesAbi(packageName: String, abi: String) = checkSoAbi(packageName, abi)

    fun isInstalled(packageName: String) = kernel.isAppInstalled(packageName)

    fun markSoChecked(packageName: String) {
        synchronized(soChecked) { soChecked.add(packageName) }
    }

    fun version() = kernel.version()

    fun resolver() = PathResolver

    /** Maps a game's own data path (/data/data/<pkg>/..., /data/user/0/<pkg>/...) to where the engine keeps it. */
    object PathResolver {
        fun resolve(path: String): File? {
            val match = Regex("^/data/(?:data|user/\\d+)/([^/]+)(/.*)?$").find(path) ?: return null
            val pkg = match.groupValues[1]
            if (!kernel.isAppInstalled(pkg)) return null
            return File(MetaDelegates.installManagerProvider.value.appendPackageForXRedirectIO(match.groupValues[2], pkg))
        }
    }

    /** What the engine reports into the app for a game process. */
    interface LifecycleCallbacks {
        fun dispatchPreEvent(activity: Activity, type: LifecycleStage)
        fun dispatchBroadcast(action: String, name: ComponentName, extras: Bundle?)
        fun dispatchActivityEventWithState(activity: Activity, type: LifecycleStage, savedInstanceState: Bundle?)
        fun onReset()
        fun onAppStateChanged(application: Application, state: LifecycleEvent)
    }

    /** Ordinals as the dispatcher reads them: 1 create / pre-destroy, 2 stop, 3 destroy, 4 resume, 5 pause, 6 start, 7 save. */
    enum class LifecycleStage { NONE, CREATE, STOP, DESTROY, RESUME, PAUSE, START, SAVE_INSTANCE_STATE }

    /** Ordinal 1: application created, 2: before the application is created. */
    enum class LifecycleEvent { NONE, CREATED, BEFORE_CREATED }
}

/**
 * True when the game's apk carries no native libraries, or carries some for this ABI; false when
 * the apk cannot be read (for example an unknown package).
 */
fun checkSoAbi(packageName: String, abi: String): Boolean {
    val apk = KernelHolder.getApkLocator().fileFor(packageName)
    val abis = runCatching {
        ZipFile(apk).use { zip ->
            zip.entries().asSequence().map { it.name }.filter { it.startsWith("lib/") && it.count { c -> c == '/' } >= 2 }
                .map { it.split('/')[1] }.toSet()
        }
    }.getOrNull() ?: return false
    return abis.isEmpty() || abi in abis
}
