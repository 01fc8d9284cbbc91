/*
 * Starts TTai config handling for the interactor. When the account's ad-free toggle is on, it
 * launches collectors for configs 111 and 112 from configsState, each seeing only non-null values
 * that changed. It then probes the host with id -1. If the host answers, ids 111, 112 and 313 each
 * get a TTaiBinding that is loaded from the host URI and observed for changes, and its result
 * state is collected by a TTaiResultCollector. Otherwise the three configs are fetched through
 * getTTaiConfigs, which updates configsState on success.
 */
package app.download

import android.content.Context
import app.host.provider.HostDataProvider
import app.host.provider.TTaiBinding
import app.host.provider.TTaiConfigChanged
import app.util.CoreUtils
import assist.provider.HostAssist
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import org.koin.core.context.GlobalContext
import timber.log.Timber

internal suspend fun TTaiInteractor.initTTai() {
    if (HostDataProvider.getAccountData().isOpenAdFreeToggle) {
        CoreUtils.launchCollect(
            receiver = configsState
                .toTTaiConfigFlow(111)
                .filterNotNull()
                .distinctUntilChanged(),
            scope = scope,
            action = AdFreeConfigCollector(this)
        )
        CoreUtils.launchCollect(
            configsState
                .toTTaiConfigFlow(112)
                .filterNotNull()
                .distinctUntilChanged(),
            scope = scope,
            action = AdFreeGameCollector(this)
        )
    }
    // The host answers this probe only when it can serve TTai configs itself
    val supportRemoteTTaiConfig = HostDataProvider
        .queryCursor(app, HostAssist.getAssistUri("ttaiConfig?id=-1")) != null

    Timber.d("TTaiInteractor#init isRemoteSupportedTTaiConfig:$supportRemoteTTaiConfig")
    if (supportRemoteTTaiConfig) {
        val resultFlows = listOf(111, 112, 313).map { configId ->
            TTaiBinding(configId).run {
                val uri = HostAssist
                    .getAssistUri("ttaiConfig?id=${configId}")
                val context = GlobalContext.get().get<Context>()
                computeValue(context, uri, defaultValue = "")
                // Only the caller that flips isObserving from false to true registers the
                // observer, so a binding is never observed twice.
                if (isObserving.compareAndSet(false, true)) {
                    val observeKey = "ttaiConfig${uri.query}"
                    Timber.d("Observing ttai config key=$observeKey")
                    HostDataProvider.observeUri(
                        context,
                        observeKey,
                        uri,
                        TTaiConfigChanged(context, uri, this)
                    )
                }
                configId to resultState
            }
        }
        resultFlows.forEach { (configId, resultFlow) ->
            CoreUtils.launchCollect(
                receiver = resultFlow,
                scope = scope, action = TTaiResultCollector(
                    configId = configId,
                    interactor = this
                )
            )
        }
    } else {
        // The returned list is ignored; on success the new configsState value reaches any
        // collectors launched above.
        getTTaiConfigs(listOf(111, 112, 313))
    }
}
