package app.startup2

import app.di.ApiModuleHolder
import app.di.DatabaseModuleHolder
import app.di.DeviceInfo
import app.download.TTaiInteractor
import app.startup.StartupSaveInfo
import assist.ExecutorTypes
import di.AppModule
import host.AppHost
import kotlinx.coroutines.CoroutineScope
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * The two startup projects (the file StartupProject.kt that the startup2 actions' metadata names):
 * "attachContext" runs from AssistApp.attachBaseContext, "onCreate" from AssistApp.onCreate.
 * Steps that wait on other areas are listed at their place and are not joined yet:
 * attachContext: PreInitializer (engine KernelHolder, plugin.AppInfo, app.runtime), BugfixAction
 * (vendor HwFrameworkFactory, system.ReflectHelper/RomUtils), BuildConfigAction, DeviceInitAction,
 * InstallationInitAction, AccountInitAction (HostDataProvider: IntermodalInteractor, HostAssist,
 * GameInstallHelper), VirtualStartupAction (engine KernelHolder);
 * onCreate: ProcessInitAction (host bridge), PandoraInitializer (analytics), DeviceIdInitializer
 * (PandoraToggle), VirtualAppInit (engine), TaiInitCoroutine (TTaiInteractor), triggerDownloadList
 * (GameDownloaderInteractor, KernelHolder).
 */
object StartupProjects {

    @Suppress("UNCHECKED_CAST")
    private fun action(block: Any): suspend CoroutineScope.() -> Unit = block as suspend CoroutineScope.() -> Unit

    val assistProject: AppHost = AppHost("attachContext").apply {
        step { action(MmkvInitAction(this@apply, null))() }
        // Koin starts once per process, with the app's modules, before the host data steps (HostDataProvider
        // keeps its rows in the KvStores bean). Its default (silent) logger is kept:
        // koin.log.AndroidKoinLogger logs at DEBUG, and Koin 3.1.6 then times module loading with a
        // kotlin.time API that the Kotlin 2.2 runtime no longer has (IncompatibleClassChangeError).
        step {
            if (GlobalContext.getOrNull() == null) {
                startKoin {
                    androidContext(application)
                    // The repository definitions (AssistRepositoryDefinition, LocalRepositoryDefinition),
                    // MetaRepositoryImpl and app.di.module (DeveloperEnvViewModel) join this list when they build.
                    modules(
                        module { AppModule(application)(this) },
                        DatabaseModuleHolder.databaseModule,
                        ApiModuleHolder.apiModule,
                        module {
                            single { DeviceInfo(get()) }
                            single { TTaiInteractor(get(), get(), get()) }
                        }
                    )
                }
            }
        }
        step { action(BuildConfigAction(this@apply, null))() }
        step { action(DeviceInitAction(this@apply, null))() }
        step { action(InstallationInitAction(this@apply, null))() }
        step { action(AccountInitAction(this@apply, null))() }
        step(ExecutorTypes.MAIN) { action(DeleteVaCacheAction(this@apply, null))() }
    }

    val virtualAppProject: AppHost = AppHost("onCreate").apply {
        step(ExecutorTypes.MAIN) { StartupSaveInfo(startup).saveInfo() }
    }
}
