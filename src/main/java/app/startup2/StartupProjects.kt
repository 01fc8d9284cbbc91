package app.startup2

import app.di.ApiModuleHolder
import app.di.DatabaseModuleHolder
import app.di.DeviceInfo
import app.di.LocalRepositoryDefinition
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
 * Steps that wait on other areas are not joined yet: the Koin list: AssistRepositoryDefinition;
 * onCreate: ProcessInitAction (GameDownloaderInteractorHolder), PandoraInitializer then
 * CrashHandlerInit.initCrashHandler then Pandora.tryInit (ActivityLifecycleTracker, EventParamsFunction,
 * AssistCallHandler), VirtualAppInit (PluginAttachCallback: VirtualLifecycleDispatcher), TaiInitCoroutine
 * (TTaiInitAction), triggerDownloadList (GameDownloaderInteractor).
 */
object StartupProjects {

    @Suppress("UNCHECKED_CAST")
    private fun action(block: Any): suspend CoroutineScope.() -> Unit = block as suspend CoroutineScope.() -> Unit

    val assistProject: AppHost = AppHost("attachContext").apply {
        step { action(MmkvInitAction(this@apply, null))() }
        step { PreInitializer(this@apply)() }
        step { action(BugfixAction(null))() }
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
                            single(definition = LocalRepositoryDefinition)
                        }
                    )
                }
            }
        }
        step { action(BuildConfigAction(this@apply, null))() }
        step { action(DeviceInitAction(this@apply, null))() }
        step { action(InstallationInitAction(this@apply, null))() }
        step { action(AccountInitAction(this@apply, null))() }
        step { action(VirtualStartupAction(null))() }
        step(ExecutorTypes.MAIN) { action(DeleteVaCacheAction(this@apply, null))() }
    }

    val virtualAppProject: AppHost = AppHost("onCreate").apply {
        step(ExecutorTypes.MAIN) { StartupSaveInfo(startup).saveInfo() }
        step { DeviceIdInitializer(this@apply)() }
    }
}
