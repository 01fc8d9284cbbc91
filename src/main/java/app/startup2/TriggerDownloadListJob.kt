/*
 * Sends the download-progress list and then the installed-package list to the host main process in
 * two separate calls, with a 20 ms pause between them.
 */
package app.startup2

import androidx.core.os.bundleOf
import app.download.GameDownloaderInteractor
import app.host.provider.HostDataProvider
import app.kvstore.KvStores
import host.AppHost
import kotlinx.coroutines.delay
import brilaria.delegate.GameInstallHelper
import brilaria.delegate.KernelHolder
import org.koin.core.context.GlobalContext

internal suspend fun triggerDownloadList(appProvider: AppHost) {
    val app = appProvider.application
    val downloader = GlobalContext.get().get<GameDownloaderInteractor>()
    // A key such as "abc_download_percent" becomes "abc#--#" followed by its progress; if allKeys
    // returns null, the extras value is null.
    val worldValues = GlobalContext.get().get<KvStores>().downloadKV.getMmkv().allKeys()?.filter {
        it.contains("_download_percent")
    }?.map {
        it.removeSuffix("_download_percent").let { key ->
            "$key${"#--#"}${downloader.getProgress(key)}"
        }
    }
    HostDataProvider.callHostMainProcess(app, "triggerDownloadList", bundleOf(
        "metaapp_assist_extras_key" to worldValues?.let { ArrayList(it) }
    ))
    delay(20L)
    // Each installed package is joined with its install extras, and an empty string is used when
    // no extras are found.
    val installPackages = KernelHolder.kernel.getInstalledAppPackageNames().map { key ->
        key + "#--#" + (GameInstallHelper.provideHelper().queryInstallExtras(key) ?: "")
    }
    HostDataProvider.callHostMainProcess(app, "triggerInstallList", bundleOf(
        "metaapp_assist_extras_key" to installPackages
    ))
}
