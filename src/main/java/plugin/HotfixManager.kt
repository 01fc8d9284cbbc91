package plugin

import org.json.JSONObject
import java.io.File

/**
 * The hotfix plugin downloaded for this module: the archive (p4n.h4x) and its index (p4n.h4x.i2o,
 * JSON with "hash", "abi" and the "appVersion" it was fetched for).
 */
class HotfixManager(
    val moduleName: String,
    val appVersionName: String,
    val dir: File,
    val versionSupplier: () -> String,
) {
    val file: File by lazy(MarkerFileSupplier(dir))
    private val indexFile: File by lazy(IndexFileSupplier(dir))

    /** The index; empty when there is no hotfix. */
    fun readJson(): JSONObject = runCatching { indexFile.readJsonFile() }.getOrDefault(JSONObject())

    /** Drops a hotfix fetched for another app version. */
    fun flush() {
        val forVersion = runCatching { readJson().optString("appVersion", appVersionName) }.getOrDefault(appVersionName)
        if (forVersion != appVersionName) {
            file.delete()
            indexFile.delete()
        }
    }
}
