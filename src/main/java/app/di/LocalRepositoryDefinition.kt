/*
 * Koin definition that builds a LaunchGameInteractor from the KvStores and AppDatabase in the
 * current scope; both are singletons in DatabaseModuleHolder, so interactors built here share
 * them.
 */
package app.di

import app.download.LaunchGameInteractor
import app.kvstore.KvStores
import com.meta.box.assist.data.local.db.AppDatabase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object LocalRepositoryDefinition : Function2<Scope, ParametersHolder, LaunchGameInteractor> {
    override fun invoke(scope: Scope, params: ParametersHolder): LaunchGameInteractor {
        return LaunchGameInteractor(scope.get(KvStores::class, null, null) as KvStores,
                scope.get(AppDatabase::class, null, null) as AppDatabase)
    }
}
