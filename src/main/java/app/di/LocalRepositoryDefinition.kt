package app.di

import app.download.LaunchGameInteractor
import app.kvstore.KvStores
import com.meta.box.assist.data.local.db.AppDatabase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object LocalRepositoryDefinition : Function2<Scope, ParametersHolder, LaunchGameInteractor> {
    override fun invoke(scope: Scope, params: ParametersHolder): LaunchGameInteractor {
        // Uses the same root-scope KvStores and AppDatabase single instances as the downloader
        // interactor.
        return LaunchGameInteractor(scope.get(null, KvStores::class, null) as KvStores,
                scope.get(null, AppDatabase::class, null) as AppDatabase)
    }
}
