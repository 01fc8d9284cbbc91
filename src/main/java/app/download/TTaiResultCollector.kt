package app.download

import com.meta.box.assist.data.model.TTaiConfig
import kotlinx.coroutines.flow.FlowCollector

/**
 * Takes the value the host serves for one TTai id into configsState and the settings store, as
 * getTTaiConfigs does for a server answer. An empty value (none served yet) is skipped.
 */
internal class TTaiResultCollector<T>(
    private val configId: Int,
    private val interactor: TTaiInteractor,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        value as String
        if (value.isEmpty()) return
        val config = TTaiConfig(configId, 0, value)
        interactor.configsState.value = interactor.configsState.value.filter { it.id != configId } + config
        interactor.metaKV.commonSettingsStore.mmkv.putString("ttai_key_id_$configId", value)
    }
}
