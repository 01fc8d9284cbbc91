// Stand-in for the virtual-app engine's InstallManager (outside program): accepts a downloaded
// base.apk when it is a readable APK and signatures are given; otherwise records the failure cause
// (2 = failed to parse the APK, 4 = failed to obtain signatures).
package core.client

import android.content.pm.Signature
import java.io.File
import java.util.zip.ZipFile

class InstallManager private constructor() {
    companion object {
        private val instance = InstallManager()

        @JvmStatic
        fun get() = instance
    }

    @Volatile
    private var cause = 0

    @Volatile
    var localDex2OatRedirect = true
        private set

    fun accept(pkg: String, signatures: Array<Signature>?): Boolean {
        val apk = File(EngineState.apkDir(pkg), "base.apk")
        val parsed = apk.isFile && runCatching { ZipFile(apk).use { it.getEntry("AndroidManifest.xml") != null } }.getOrDefault(false)
        cause = when {
            !parsed -> 2
            signatures.isNullOrEmpty() -> 4
            else -> 0
        }
        if (cause != 0) return false
        EngineState.dataDir(pkg).mkdirs()
        synchronized(EngineState) { EngineState.installed[pkg] = apk }
        return true
    }

    fun acceptFailureCause(): Int = cause

    /** The path as the game sees it, redirected into the package's data dir. */
    fun appendPackageForXRedirectIO(path: String, pkg: String): String =
        File(EngineState.dataDir(pkg), path.trimStart('/')).absolutePath

    /** Succeeds when the apk is readable and the output dir can be made. */
    fun dex2oat(apkPath: String, outputDir: String, readable: Boolean): Boolean =
        File(apkPath).isFile && (File(outputDir).isDirectory || File(outputDir).mkdirs())

    fun disableLocalDex2OatRedirect() {
        localDex2OatRedirect = false
    }
}
