package app.di

import app.db.AppDao
import app.kvstore.KvStores
import app.util.CoreUtils
import com.meta.box.assist.data.local.db.AppDatabase
import definition.BeanDefinition
import instance.SingleInstanceFactory
import module.Module
import registry.ScopeRegistry

object DatabaseModuleHolder {
    val databaseModule = CoreUtils.buildModule(DatabaseModuleDefinition)

    object DatabaseModuleDefinition : Function1<Module, Unit> {
        override fun invoke(module: Module) {
            module.apply {
                // Each bean is declared in the root scope through a single-instance factory; it is
                // queued for eager creation only when the module is created at start.
                val database = BeanDefinition(ScopeRegistry.rootScopeQualifier, AppDatabase::class, DatabaseDefinition, 1)
                SingleInstanceFactory(database).also { module.declare(it) }.also { if (module.createdAtStart) module.eagerInstances.add(it) }
                // The DAO resolves the database bean declared just above.
                val appDao = BeanDefinition(ScopeRegistry.rootScopeQualifier, AppDao::class, AppDaoDefinition, 1)
                SingleInstanceFactory(appDao).also { module.declare(it) }.also { if (module.createdAtStart) module.eagerInstances.add(it) }
                val sessionStore = BeanDefinition(ScopeRegistry.rootScopeQualifier, KvStores::class, SessionStoreDefinition, 1)
                SingleInstanceFactory(sessionStore).also { module.declare(it) }.also { if (module.createdAtStart) module.eagerInstances.add(it) }
            }
        }
    }
}
