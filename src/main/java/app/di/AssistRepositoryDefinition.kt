/*
 * Koin definition that builds a GameDownloaderInteractor from the Android context and the
 * KvStores, AssistRepository and AppDatabase resolved in the same scope.
 */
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
        // Resolution fails if the Android context or any of the three dependencies is not
        // registered with Koin.
        return GameDownloaderInteractor(
                scope.androidContext(),
                scope.get(KvStores::class, null, null) as KvStores,
                scope.get(AssistRepository::class, null, null) as AssistRepository,
                scope.get(AppDatabase::class, null, null) as AppDatabase
        )
    }
}
