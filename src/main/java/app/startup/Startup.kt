/*
 * Holds per-process startup data: the application, build and version details, process type,
 * recorded startup events and registered AppHost projects. Most fields are lateinit and must be
 * assigned before they are read. hasChangedLibs scans extracted native libraries against buildAbi,
 * findProject looks up a host by name, and parseVersionInfo reads back the version marker that
 * StartupSaveInfo writes.
 */
package app.startup

import android.app.Application
import host.AppHost
import java.io.File

class Startup {

    /**
     * Reading any lateinit field before it is set throws UninitializedPropertyAccessException.
     * hasChangedLibs needs both application and buildAbi set.
     */
    lateinit var application: Application
    lateinit var versionName: String
    var versionCode: Int = 0
    lateinit var buildTime: String
    var initialized: Boolean = false
    var buildId: String? = null
    lateinit var processTypeFactory: (String) -> ProcessType2
    lateinit var processName: String
    var isDebugEnabled: Boolean = false
    val projects: HashSet<AppHost> = HashSet()

    lateinit var processType: ProcessType2
    lateinit var buildAbi: String

    val startupStates: HashSet<StartupEvent> = HashSet()

    // true when extracted .so files exist but none of them is under the current ABI
    internal fun hasChangedLibs(): Boolean {

        // Any exception, including an unset lateinit field or a file system error, makes the
        // result false.
        return kotlin.runCatching {

            val file = File(application.filesDir.parentFile, "p4n.c2e.v0")

            if (file.exists()) {
                val walk = file.walk(FileWalkDirection.TOP_DOWN)
                var so = 0
                for (library in walk) {
                    if (library.name.endsWith(".so")) {
                        so += 1
                        // Example: with buildAbi arm64-v8a, the first .so whose absolute path
                        // contains arm64-v8a returns false at once, however many other .so files
                        // came before it.
                        if (library.absolutePath.contains(buildAbi)) {
                            return@runCatching false
                        }
                        continue
                    }
                }

                // This line is reached only when no .so path contains buildAbi. The result is true
                // if at least one .so was seen and false for a tree with none.
                so > 0

            } else {
                false
            }

        }.getOrDefault(false)
    }


    internal fun findProject(name: String): AppHost {
        // Throws IllegalStateException instead of returning null when no host has this name.
        return projects.find { it.name == name }
                ?: throw IllegalStateException("not found ${name} project")
    }

    companion object {

        // reads versionName and versionCode back from the "vnvc-" marker file name
        fun parseVersionInfo(metaDirFiles: Array<out File>): Pair<String, Int> {

            return kotlin.runCatching {

                val versionNameAndVersionCode =
                        metaDirFiles.find {
                            // Only the first file found whose name starts with vnvc- is used.
                            it.name.startsWith("vnvc-")
                        }
                                ?.name
                                ?.replace("vnvc-", "")
                                ?.replace("vnvc-", "")
                                ?.split("#####")

                // Example: a file named vnvc-1.2#####12 splits into [1.2, 12] and gives
                // Pair("1.2", 12). If there is no marker, the default pair is returned.
                if (versionNameAndVersionCode.isNullOrEmpty()) {
                    Pair("", 0)
                } else {
                    // Any other part count yields the default, for instance a version name that
                    // itself contains #####. A non-numeric code throws inside runCatching and also
                    // yields the default.
                    if (versionNameAndVersionCode.size == 2) {
                        Pair(versionNameAndVersionCode[0], versionNameAndVersionCode[1].toInt())
                    } else {
                        Pair("", 0)
                    }
                }
            }.getOrDefault(Pair("", 0))
        }
    }
}
