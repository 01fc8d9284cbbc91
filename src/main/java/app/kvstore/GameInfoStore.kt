/*
 * Keeps per-game data in one MMKV instance under string-prefixed keys. Startup info is stored as
 * JSON and parsed back on read. saveGameInfo writes mappings in both directions between package
 * and id, plus an optional name keyed by package.
 */
package app.kvstore

import com.meta.box.assist.data.model.StartupInfo
import com.meta.box.assist.util.property.KvHolder
import com.tencent.mmkv.MMKV
import util.JsonUtil
import app.net.Logger

class GameInfoStore(private val mmkv: MMKV) : KvHolder {

    override fun getMmkv(): MMKV = mmkv

    fun getStartupInfo(startupInfoKey: String): StartupInfo? {
        // For example, key "abc" reads "key_cur_play_game_startup_info_abc".
        val fullKey = "key_cur_play_game_startup_info_" + startupInfoKey
        val startupInfo = mmkv.getString(fullKey, null)
        // A null or empty string both mean no stored info.
        if (startupInfo.isNullOrEmpty()) {
            return null
        }
        return try {
            JsonUtil.fromJson(StartupInfo::class.java, startupInfo)
        } catch (e: Exception) {
            // A parse failure is logged and then reported as null, the same as a missing entry.
            Logger.error(e)
            null
        }
    }

    fun saveGameInfo(gamePkg: String, gameId: Long, gameName: String?) {
        // Writing both directions lets callers look up by either package or id.
        mmkv.putLong("key_prefix_game_pkg_to_id_" + gamePkg, gameId)
        mmkv.putString("key_prefix_game_id_to_pkg_" + gameId, gamePkg)
        // A null name leaves any name stored earlier untouched.
        if (gameName != null) {
            mmkv.putString("key_prefix_game_name_to_pkg_" + gamePkg, gameName)
        }
    }
}
