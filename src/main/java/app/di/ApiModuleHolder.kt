package app.di

import app.api.AssistApi
import app.util.CoreUtils
import definition.BeanDefinition
import instance.SingleInstanceFactory
import module.Module
import registry.ScopeRegistry

object ApiModuleHolder {
    val apiModule = CoreUtils.buildModule(ApiModuleDefinition)

    object ApiModuleDefinition : Function1<Module, Unit> {
        override fun invoke(module: Module) {
            val bean = BeanDefinition(ScopeRegistry.rootScopeQualifier, AssistApi::class, ApiServiceDefinition, 1)
            SingleInstanceFactory(bean).also {
                module.declare(it)
                // The factory is queued for eager creation only when the module is created at
                // start; otherwise the API is built on first lookup.
                if (module.createdAtStart) {
                    module.eagerInstances.add(it)
                }
            }
        }
    }
}
