package app.startup2

import analytics.core.Pandora
import api.monitor.ApiMonitor
import app.di.ApiModuleHolder
import app.di.AssistRepositoryDefinition
import app.di.DatabaseModuleHolder
import app.di.DeviceInfo
import app.di.LocalRepositoryDefinition
import app.download.IntermodalInteractor
import app.download.TTaiInteractor
import app.host.provider.HostDataProvider
import app.lifecycle.log.LifecycleLogger
import app.repository.AssistRepository
import app.repository.MetaRepository
import app.repository.MetaRepositoryImpl
import app.startup.StartupSaveInfo
import assist.CrashHandlerInit
import assist.ExecutorTypes
import di.AppModule
import host.AppHost
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import storage.TokenCache

/**
 * The two startup projects (the file StartupProject.kt that the startup2 actions' metadata names):
 * "attachContext" runs from AssistApp.attachBaseContext, "onCreate" from AssistApp.onCreate.
 */
object StartupProjects {

    @Suppress("UNCHECKED_CAST")
    private fun action(block: Any): suspend CoroutineScope.() -> Unit = block as suspend CoroutineScope.() -> Unit

    val assistProject: AppHost = AppHost("attachContext").apply {
        step { action(MmkvInitAction(this@apply, null))() }
        step { PreInitializer(this@apply)() }
        step { action(BugfixAction(null))() }
        // Koin starts once per process, with the app's modules, before the host data steps (HostDataProvider
        // keeps its rows in the KvStores bean), with Koin's default (silent) logger.
        step {
            if (GlobalContext.getOrNull() == null) {
                startKoin {
                    androidContext(application)
                    modules(
                        module { AppModule(application)(this) },
                        DatabaseModuleHolder.databaseModule,
                        ApiModuleHolder.apiModule,
                        module {
                            single { DeviceInfo(get()) }
                            single { TTaiInteractor(get(), get(), get()) }
                            single(definition = LocalRepositoryDefinition)
                            single { ApiMonitor() }
                            // AssistApi's Retrofit: the server that the "assist.server" setting names (as the analytics
                            // SDK's), else the base url of the host's build config (the developer env can switch it).
                            // Its client hands every response's code, URL and time taken to the ApiMonitor.
                            single {
                                val server = System.getProperty("assist.server")?.let { "$it/" }
                                val monitor = get<ApiMonitor>()
                                val client = OkHttpClient.Builder().addInterceptor { chain ->
                                    chain.proceed(chain.request()).also {
                                        monitor.onApiResult(it.code, it.request.url.toString(), it.receivedResponseAtMillis - it.sentRequestAtMillis)
                                    }
                                }.build()
                                Retrofit.Builder().baseUrl(server ?: HostDataProvider.getBuildConfigData().baseUrl).client(client)
                                    .addConverterFactory(GsonConverterFactory.create()).build()
                            }
                            single<AssistRepository> { MetaRepositoryImpl(get(), get(), get(), MetaRepository(get(), TokenCache())) }
                            single(definition = AssistRepositoryDefinition)
                            single { IntermodalInteractor(get(), get(), get()) }
                        },
                        app.di.module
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
        step { VirtualAppInit(this@apply)() }
        step { DeviceIdInitializer(this@apply)() }
        step { PandoraInitializer(this@apply)() }
        // The page log that crash reports carry (PageLogParamsWriter): activities from here on.
        step { Pandora.pageLogger = LifecycleLogger(application, emptyList()) }
        step { CrashHandlerInit.initCrashHandler(application) }
        step { Pandora.tryInit() }
        step { PrimaryEventSender() }
        step { ProcessInitAction(this@apply)() }
        step(ExecutorTypes.MAIN) { with(TaiInitCoroutine(this@apply)) { invoke() } }
        step(ExecutorTypes.MAIN) { triggerDownloadList(this@apply) }
        step { SecondaryEventSender() }
    }
}
