/*
 * Fetches TTai configs for a list of ids from the repository. On success it publishes them to
 * configsState and caches each value in the common settings store under ttai_key_id_ plus the id.
 * The lazily created MainScope is shared by the collectors that initTTai starts.
 */
package app.download

import android.app.Application
import app.kvstore.KvStores
import app.repository.AssistRepository
import com.meta.box.assist.data.base.DataResult
import com.meta.box.assist.data.model.TTaiConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import timber.log.Timber

internal class TTaiInteractor(
    internal val app: Application,
    internal val metaKV: KvStores,
    private val metaRepository: AssistRepository
) {
    val scope by lazy(CoroutineScopeFactory2)
    internal val configsState = MutableStateFlow<List<TTaiConfig>>(emptyList())

    suspend fun getTTaiConfigs(ids: List<Int>): List<TTaiConfig>? {
        // An empty id list returns an empty result without making a request.
        if (ids.isEmpty()) return emptyList()
        val idsStr = ids.joinToString(",")
        Timber.d("TTaiInteractor getTTaiConfigs idsStr:$idsStr")
        val dataResult: DataResult<List<TTaiConfig>>? =
            metaRepository.getTTaiConfigs(idsStr).firstOrNull()
        val configList: List<TTaiConfig>? = dataResult?.data
        // A missing result, a failure, null data or a count mismatch returns null and leaves both
        // configsState and the cache unchanged; asking for 3 ids and receiving 2 counts as
        // failure.
        if (dataResult == null || !dataResult.isSuccess() || configList == null || configList.size != ids.size) {
            Timber.d("TTaiInteractor getTTaiConfigs failure idsStr:$idsStr result:$configList")
            return null
        }
        configsState.value = configList
        val kv = metaKV.commonSettingsStore
        configList.forEach {
            kv.mmkv.putString("ttai_key_id_${it.id}", it.value)
        }
        return configList
    }
}
