/*
 * Keeps per-game download records in one MMKV store: timestamps, download percent, game-to-package
 * links and a set of started downloads. Maps and sets are saved as Gson JSON strings and read back
 * through TypeToken subclasses. JSON that is absent or cannot be parsed comes back as null, or as
 * an empty collection for the new-download map. removeStartDownload reads the whole set, changes
 * it and writes all of it back.
 */
package com.meta.box.assist.data.kv

import com.meta.box.assist.util.property.KvHolder
import com.meta.box.assist.util.property.StringProperty
import com.tencent.mmkv.MMKV
import app.net.Logger
import app.host.provider.HostDataProvider
import app.util2.GsonUtils

class DownloadKV(private val mmkv: MMKV) : KvHolder {
    override fun getMmkv(): MMKV = mmkv


    override fun clear() {}

    fun saveLastDownloadStateTimestamp(
        time: Long,
        extractId: String?,
    ) {
        // A null extractId leaves an empty segment, so the key keeps its shape, e.g.
        // ..._prefix_1000__<uuid>.
        val id = extractId ?: ""
        val uuid = HostDataProvider.getAccountData().uuid
        mmkv.putLong("key_last_download_state_timestamp_prefix_${time}_${id}_$uuid", System.currentTimeMillis())
    }

    val currentPreDownloadGameInfo by StringProperty(mmkv, "")

    fun saveNewDownloadMap(packageName: String, launchType: Boolean, map: HashMap<String, String>?) {
        // A null map is written as the JSON text null, which getNewDownloadMap reads back as an
        // empty map.
        mmkv.putString("download_game_timestamp_${packageName}_${launchType}_forever", GsonUtils.gson.toJson(map))
    }

    fun getNewDownloadMap(packageName: String, launchType: Boolean): HashMap<String, String> {
        val string = mmkv.getString("download_game_timestamp_${packageName}_${launchType}_forever", null)
        val map = try {
            GsonUtils.gson.fromJson<HashMap<String, String>>(
                string,
                DownloadKVNewDownloadMapType().type
            )
        } catch (e: Exception) {
            Logger.exception(e)
            null
        }
        return map ?: hashMapOf<String, String>()
    }

    fun saveDownloadTimestamp(packageName: String, launchType: Boolean, map: HashMap<String, String>?) {
        mmkv.putString("download_game_timestamp_${packageName}_${launchType}", GsonUtils.gson.toJson(map))
    }

    // 开始下载
    fun getStartDownloadSet(): LinkedHashSet<String>? {
        val string = mmkv.getString("start_download_game_set", null)
        return try {
            GsonUtils.gson.fromJson<LinkedHashSet<String>>(
                string,
                DownloadKVStartDownloadSetType().type
            )
        } catch (e: Exception) {
            Logger.exception(e)
            null
        }
    }

    fun saveGamePackage(gameId: Long, packageName: String) {
        mmkv.putString("key_game_package_$gameId", packageName)
    }

    fun saveDownloadPercent(packageName: String, percent: Float) {
        // The package name comes first in this key, e.g. com.a.b_download_percent.
        mmkv.putFloat("${packageName}_download_percent", percent)
    }

    fun removeStartDownload(packageName: String) {
        // A missing or unreadable set starts out empty, so the write below always stores a valid
        // JSON array.
        val cache = getStartDownloadSet() ?: LinkedHashSet()
        cache.remove(packageName)
        mmkv.putString("start_download_game_set", GsonUtils.gson.toJson(cache))
    }
}
