/*
 * Koin definition that takes the Retrofit instance from the current scope and has Retrofit
 * generate the AssistApi implementation.
 */
package app.di

import app.api.AssistApi
import org.koin.core.parameter.ParametersHolder
import retrofit2.Retrofit
import org.koin.core.scope.Scope

object ApiServiceDefinition : Function2<Scope, ParametersHolder, AssistApi> {
    override fun invoke(scope: Scope, params: ParametersHolder): AssistApi {
        val retrofit = scope.get(Retrofit::class, null, null) as Retrofit
        return retrofit.create(AssistApi::class.java)
    }
}
