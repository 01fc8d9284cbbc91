package app.download

import android.app.Application
import app.api.AssistApi
import app.di.DatabaseDefinition
import app.di.SessionStoreDefinition
import app.repository.MetaRepository
import app.repository.MetaRepositoryImpl
import org.koin.core.context.GlobalContext
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import storage.TokenCache

/** The downloader's Koin definitions, declared the way app/di's module does (it waits in not-built.txt). */
fun declareDownloader(app: Application): GameDownloaderInteractor {
    val koin = GlobalContext.get()
    koin.getOrNull<GameDownloaderInteractor>()?.let { return it }
    koin.loadModules(listOf(module { single(definition = SessionStoreDefinition); single(definition = DatabaseDefinition) }))
    val api = Retrofit.Builder().baseUrl("http://127.0.0.1:18080/").addConverterFactory(GsonConverterFactory.create()).build()
        .create(AssistApi::class.java)
    val repository = MetaRepositoryImpl(api, koin.get(), koin.get(), MetaRepository(api, TokenCache()))
    return GameDownloaderInteractor(app, koin.get(), repository, koin.get()).also { koin.declare(it) }
}
