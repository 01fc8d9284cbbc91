package plugin

import com.meta.box.assist.BuildConfig
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * The engine plugin shipped in the app's assets (assets/p4n.apk): its ABI, the timestamp from its
 * zip comment, its library version and the SHA-1 of its bytes, read once from the asset itself.
 */
class AssetsCoreInfo(val assetsName: String = "p4n.apk") {
    val info: PluginInfoInAsset by lazy {
        val context = AppInfo.context
        val target = File(context.filesDir, "p4n.asset/$assetsName")
        val copy = File.createTempFile("p4n", ".apk", context.cacheDir)
        try {
            val digest = MessageDigest.getInstance("SHA-1")
            context.assets.open(assetsName).use { input ->
                FileOutputStream(copy).use { out ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        digest.update(buffer, 0, n)
                        out.write(buffer, 0, n)
                    }
                }
            }
            val sha1 = digest.digest().joinToString("") { "%02x".format(it) }
            val timeStamp = runCatching { JSONObject(copy.readZipComment()).getLong("timestamp") }.getOrDefault(0L)
            val version = runCatching { copy.readLibVersion() }.getOrDefault("")
            PluginInfoInAsset(assetsName, BuildConfig.BUILD_ABI, timeStamp, version, sha1, target)
        } finally {
            copy.delete()
        }
    }

    val version: String get() = info.version
}
