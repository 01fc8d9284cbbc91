package app.download

import app.util2.GsonUtils
import com.google.gson.reflect.TypeToken
import com.meta.box.assist.data.model.TTaiConfig
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/**
 * TTai config 112: a JSON list of the ad types games may block, stored as a set under
 * "assist_block_ad_type".
 */
internal class AdFreeGameCollector<T>(private val interactor: TTaiInteractor) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val config = value as TTaiConfig
        Timber.d("ad_free_adBlock_type %s", config)
        val types: List<String>? = try {
            GsonUtils.gson.fromJson<List<String>>(config.value, object : TypeToken<List<String>>() {}.type)
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
        interactor.metaKV.idStore.mmkv.putStringSet("assist_block_ad_type", types.orEmpty().toHashSet())
    }
}
