/*
 * Builds the Koin module that registers one singleton AssistApi, created by ApiServiceDefinition
 * on first request.
 */
package app.di

import app.api.AssistApi
import org.koin.core.module.Module
import org.koin.dsl.module

object ApiModuleHolder {
    val apiModule = module(moduleDeclaration = ApiModuleDefinition)

    object ApiModuleDefinition : Function1<Module, Unit> {
        override fun invoke(module: Module) {
            module.single(definition = ApiServiceDefinition)
        }
    }
}
