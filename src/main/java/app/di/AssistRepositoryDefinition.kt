package app.di

import app.download.GameDownloaderInteractor
import app.kvstore.KvStores
import app.repository.AssistRepository
import com.meta.box.assist.data.local.db.AppDatabase
import org.koin.core.parameter.ParametersHolder
import org.koin.android.ext.koin.androidContext
import org.koin.core.scope.Scope

object AssistRepositoryDefinition : Function2<Scope, ParametersHolder, GameDownloaderInteractor> {
    override fun invoke(scope: Scope, params: ParametersHolder): GameDownloaderInteractor {
        // Builds the downloader interactor from the context and three beans resolved in this
        // scope, each cast to its type.
        return GameDownloaderInteractor(
                scope.androidContext(),
                scope.get(null, KvStores::class, null) as KvStores,
                scope.get(null, AssistRepository::class, null) as AssistRepository,
                scope.get(null, AppDatabase::class, null) as AppDatabase
        )
    }
}
