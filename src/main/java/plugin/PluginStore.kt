package plugin

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The installed plugin of one module: each install lives in its own sub-dir of the hotfix dir
 * (p4n.apk, the libraries under lib/<abi>, the host apk's description) with an info file "i2o" recording every
 * file's length and sampled SHA-1; the file "c2e" names the sub-dir in use.
 */
class PluginStore(val dir: File) {
    class Described(val file: File, val length: Long, val hash: String) {
        /** Throws when the file is gone or changed since it was described. */
        fun verify() {
            if (!file.isFile || file.length() != length || file.sampledSha1() != hash) {
                throw Exception("file changed: $file")
            }
        }
    }

    var timestamp = 0L
    var currentDir: File = File(dir, "n" + System.nanoTime())
        private set
    val currentInfoFile get() = File(dir, "c2e")
    val pluginFile get() = getInfoFile("p4n.apk")
    val files = LinkedHashMap<String, Described>()
    val soFiles = ArrayList<File>()
    val pluginApk: Described? get() = files[pluginFile.absolutePath]
    var hostApk: Described? = null
        private set

    fun getInfoFile(name: String) = File(currentDir, name)

    fun describeFile(file: File) {
        val described = Described(file, file.length(), file.sampledSha1())
        if (file == AppInfo.apkFile) hostApk = described else files[file.absolutePath] = described
        if (file.name.endsWith(".so")) soFiles.add(file)
    }

    /** Throws on the first described file that no longer matches; strict also checks the host apk. */
    fun verifyFiles(strict: Boolean) {
        if (pluginApk == null) throw Exception("no plugin in $currentDir")
        files.values.forEach { it.verify() }
        if (strict) hostApk?.verify()
    }

    /** Reads the install named by c2e; true when it is complete (and, if verify, intact). */
    fun loadCurrent(verify: Boolean): Boolean = runCatching {
        val name = currentInfoFile.readText().trim()
        loadFromInfo(File(File(dir, name), "i2o"), verify)
    }.getOrDefault(false)

    fun loadFromInfo(info: File, verify: Boolean): Boolean {
        val json = info.readJsonFile()
        currentDir = info.parentFile!!
        timestamp = json.getLong("timestamp")
        files.clear()
        soFiles.clear()
        val array = json.getJSONArray("files")
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val file = File(item.getString("path"))
            files[file.absolutePath] = Described(file, item.getLong("length"), item.getString("hash"))
            if (file.name.endsWith(".so")) soFiles.add(file)
        }
        hostApk = json.optJSONObject("host")?.let { Described(File(it.getString("path")), it.getLong("length"), it.getString("hash")) }
        if (verify) verifyFiles(false)
        return pluginApk != null
    }

    /** Reads the install in use without checking it. */
    fun restore() {
        loadCurrent(false)
    }

    /** The plugin's code is on the app's class path; loading checks the archive is in place. */
    fun loadDex(): Boolean = pluginFile.isFile && pluginFile.length() > 0

    fun saveState(): Boolean = runCatching {
        fun Described.json() = JSONObject().put("path", file.absolutePath).put("length", length).put("hash", hash)
        val json = JSONObject().put("timestamp", timestamp).put("files", JSONArray(files.values.map { it.json() }))
        hostApk?.let { json.put("host", it.json()) }
        getInfoFile("i2o").writeText(json.toString())
        currentInfoFile.writeText(currentDir.name)
        true
    }.getOrDefault(false)

    /** Deletes the installs other than the one in use. */
    fun cleanup() {
        CleanupTask(PluginBootstrap.pluginInfo)()
    }
}
