/*
 * Collects A/B config updates from the config repository and writes each one into the A/B test
 * manager's holder only when it differs from the current contents. For each emitted config, the
 * current map is copied under the holder's lock and compared with the remote map. On a difference
 * the map is replaced, and listeners are told before and after the replacement. Each emission then
 * switches to the main dispatcher and runs ApplyConfigAction with the changed flag.
 */
package analytics.core

import app.net.LogUtil
import com.meta.pandora.data.entity.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class FetchConfigAction(
    private val manager: AnalyticsCore
) {
    suspend fun execute() {
        val configRepository = manager.configRepository
        val flow = configRepository.updateAbConfig()
        val collector = ConfigCollector(manager)
        flow.collect(collector)
    }

    private class ConfigCollector(
        private val manager: AnalyticsCore
    ) : FlowCollector<Config> {
        override suspend fun emit(value: Config) {
            val abConfig = value
            // Throws if the A/B test manager has not been set.
            val abTestManager = manager.abTestManager!!
            // A missing switch map counts as empty, so a config without one clears any stored
            // values.
            val remoteConfigs = abConfig.abtest_switch_parameter ?: emptyMap()
            val configHolder = abTestManager.configHolder
            // Snapshot the current values under the holder's lock
            val lock = configHolder.lock
            lock.lock()
            val currentConfigs = try {
                HashMap(configHolder.abTests)
            } finally {
                lock.unlock()
            }
            val configChanged: Boolean
            if (remoteConfigs != currentConfigs) {
                // Listeners are notified before and after configHolder.replaceAll.
                abTestManager.onConfigChanging(remoteConfigs)
                configHolder.replaceAll(remoteConfigs)
                abTestManager.onConfigChanged(remoteConfigs)
                if (LogUtil.isDebugEnabled()) {
                    LogUtil.getLogger().e(LogUtil.TAG, "update abtest config success")
                }
                configChanged = true
            } else {
                if (LogUtil.isDebugEnabled()) {
                    LogUtil.getLogger().e(LogUtil.TAG, "no need to update abtest config")
                }
                configChanged = false
            }

            withContext(Dispatchers.Main) {
                ApplyConfigAction(manager, configChanged).execute()
            }
        }
    }
}
