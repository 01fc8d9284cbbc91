/*
 * Parses a TTai config's JSON value as a list of ad-block game entries and turns it into a map
 * from package name to game id. It stores that map as JSON under "assist_block_ad_game" in the id
 * store. If parsing fails or gives null, the map stays empty and an empty JSON object is stored.
 */
package app.download

import app.util2.GsonUtils
import com.google.gson.reflect.TypeToken
import com.meta.box.assist.data.model.AdBlackGemaInfo
import com.meta.box.assist.data.model.TTaiConfig
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class AdFreeConfigCollector<T>(private val interactor: TTaiInteractor) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val config = value as TTaiConfig
        Timber.d("ad_free_adBlack_game %s", config)
        val gameList: List<AdBlackGemaInfo>? = try {
            @Suppress("UNCHECKED_CAST")
            GsonUtils.gson.fromJson<Any>(config.value, object : TypeToken<List<AdBlackGemaInfo>>() {}.type)
                    as List<AdBlackGemaInfo>?
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
        // When two entries share a package name, the later one overwrites the earlier.
        val mapAdBlock = HashMap<String?, String?>()
        gameList?.forEach {
            if (it != null) {
                mapAdBlock[it.pkgName] = it.gid
            }
        }
        val idStore = interactor.metaKV.idStore
        val adBlock = try {
            GsonUtils.gson.toJson(mapAdBlock)!!
        } catch (e: java.lang.Exception) {
            Timber.e(e)
            ""
        }
        Timber.d("ad_free_adBlock %s", adBlock)
        idStore.mmkv.putString("assist_block_ad_game", adBlock)
    }
}
