/*
 * Caches up to 100 download percents by key; a missing key is loaded from its "_download_percent"
 * MMKV entry, which defaults to 0.
 */
package app.download

import android.util.LruCache
import com.meta.box.assist.data.kv.DownloadKV

internal class PercentCache(private val installer: GameDownloaderInteractor) : LruCache<String, Float>(100) {

    override fun create(key: String): Float {
        val kv: DownloadKV = installer.metaKv.downloadKV
        return kv.mmkv.getFloat("" + key + "_download_percent", 0f)
    }
}
