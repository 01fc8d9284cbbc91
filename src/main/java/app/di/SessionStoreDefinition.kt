/*
 * Koin definition that returns a new KvStores; it is registered as single, so one instance is
 * shared.
 */
package app.di

import app.kvstore.KvStores
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object SessionStoreDefinition : Function2<Scope, ParametersHolder, KvStores> {
    override fun invoke(scope: Scope, params: ParametersHolder): KvStores {
        return KvStores()
    }
}
