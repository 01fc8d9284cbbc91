/*
 * Builds the Koin module that holds the local-storage singletons: the AppDatabase, its DAO and a
 * KvStores instance. Each is created once, on first request, by its definition object.
 */
package app.di

import app.meta.db.MetaAppDao as AppDao
import app.kvstore.KvStores
import com.meta.box.assist.data.local.db.AppDatabase
import org.koin.core.module.Module
import org.koin.dsl.module

object DatabaseModuleHolder {
    val databaseModule = module(moduleDeclaration = DatabaseModuleDefinition)

    object DatabaseModuleDefinition : Function1<Module, Unit> {
        override fun invoke(module: Module) {
            module.apply {
                module.single(definition = DatabaseDefinition)
                module.single(definition = AppDaoDefinition)
                module.single(definition = SessionStoreDefinition)
            }
        }
    }
}
