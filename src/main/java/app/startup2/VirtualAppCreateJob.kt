/*
 * After a two-second delay, this activates Blacklist and then follows config 313 from
 * TTaiInteractor. Each time a non-null config with a changed value arrives, it downloads the
 * blacklist.
 */
package app.startup2

import app.di.GlobalKoinHolder
import app.download.toTTaiConfigFlow
import app.download.TTaiInteractor
import host.AppHost
import com.meta.box.assist.data.model.TTaiConfig
import com.meta.p4n.a3.p4n_c2e_s4w.h4r.Blacklist
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterNotNull

internal class VirtualAppCreateJob(private val project: AppHost) {
    suspend fun run() {
        delay(2000L)
        Blacklist.active(project.application)
        // Throws IllegalStateException if Koin has not been started by the time the delay ends.
        val koinApplication = GlobalKoinHolder.koinApplication ?: error("KoinApplication has not been started")
        val interactor = koinApplication.koin.get<TTaiInteractor>()
        // distinctUntilChangedBy drops consecutive configs with equal values. collect suspends for
        // as long as the flow keeps emitting.
        interactor.configsState.toTTaiConfigFlow(313).filterNotNull()
            .distinctUntilChangedBy(ConfigValueMapper)
            .collect(ConfigDownloader(project))
    }

    internal class ConfigDownloader(
        private val project: AppHost,
    ) : FlowCollector<TTaiConfig> {
        override suspend fun emit(config: TTaiConfig) {
            // Blank values are skipped, so they never trigger a download.
            if (config.value.isNotBlank()) {
                Blacklist.download(project.application, config.value)
            }
        }
    }
}
