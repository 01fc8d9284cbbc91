package app.startup2

import app.download.TTaiConfigFlow
import app.download.TTaiInteractor
import app.project.Project
import com.meta.box.assist.data.model.TTaiConfig
import com.meta.p4n.a3.p4n_c2e_s4w.h4r.Blacklist
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChangedBy

internal class VirtualAppCreateJob(private val project: Project) {
    suspend fun run() {
        // Waits 2 s before activating the blacklist and collecting config.
        delay(2000L)
        Blacklist.active(project.application)
        val koinApplication = b8.b0_2.f ?: error("KoinApplication has not been started")
        val interactor = koinApplication.a.b.a<TTaiInteractor>(null, TTaiInteractor::class, null)
        // Consecutive configs with the same value are dropped, so a download runs only when the
        // value changes.
        r7.m(TTaiConfigFlow(interactor.repository, 313))
            .distinctUntilChangedBy(ConfigValueMapper)
            .collect(ConfigDownloader(project))
    }

    internal class ConfigDownloader(
        private val project: Project,
    ) : FlowCollector<TTaiConfig> {
        override suspend fun emit(config: TTaiConfig) {
            // Blank values never trigger a download.
            if (config.value.isNotBlank()) {
                Blacklist.download(project.application, config.value)
            }
        }
    }
}
