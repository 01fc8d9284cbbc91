/*
 * Koin definition that resolves the AppDatabase from the scope and returns its DAO, so the DAO is
 * tied to that database instance.
 */
package app.di

import app.meta.db.MetaAppDao as AppDao
import com.meta.box.assist.data.local.db.AppDatabase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object AppDaoDefinition : Function2<Scope, ParametersHolder, AppDao> {
    override fun invoke(scope: Scope, params: ParametersHolder): AppDao {
        val database = scope.get(AppDatabase::class, null, null) as AppDatabase
        return database.getAppDao()
    }
}
