// Stand-in for the virtual-app engine's InstallManager: accepts a readable base.apk given signatures,
// else records the failure cause (2 = APK not parsed, 4 = no signatures); redirects a game's paths
// into its data dir (an existing file outside it keeps its path); dex2oat writes the APK's classes.dex
// to the output path.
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

    /** The path as the game sees it: a file that exists outside the package's data dir keeps its path, others are redirected into it. */
    fun appendPackageForXRedirectIO(path: String, pkg: String): String =
        File(path).takeIf { it.exists() }?.absolutePath ?: File(EngineState.dataDir(pkg), path.trimStart('/')).absolutePath

    /** Writes the classes.dex of a readable apk to the output path (a file in the output dir); false without one. */
    fun dex2oat(apkPath: String, outputDir: String, readable: Boolean): Boolean {
        val dex = runCatching { ZipFile(apkPath).use { zip -> zip.getEntry("classes.dex")?.let { zip.getInputStream(it).readBytes() } } }.getOrNull()
        val output = File(outputDir)
        return dex != null && (output.parentFile.isDirectory || output.parentFile.mkdirs()) && runCatching { output.writeBytes(dex) }.isSuccess
    }

    fun disableLocalDex2OatRedirect() {
        localDex2OatRedirect = false
    }
}
