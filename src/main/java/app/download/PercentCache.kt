package app.download

import com.meta.box.assist.data.kv.DownloadKV

internal class PercentCache(private val installer: GameDownloaderInteractor) : n.f_2<String, Float>(100) {

    /**
     * Reads "<key>_download_percent" from DownloadKV, defaulting to 0f when absent.
     */
    override fun a(key: String): Float {
        val kv: DownloadKV = installer.metaKv.downloadKV
        return kv.storage.getFloat("" + key + "_download_percent", 0f)
    }
}
