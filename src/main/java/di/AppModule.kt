/*
 * When applied to a Koin module, registers the given application as one singleton that resolves as
 * both Context and Application.
 */
package di

import android.app.Application
import android.content.Context
import org.koin.core.module.Module
import org.koin.dsl.binds

class AppModule(private val application: Application) : (Module) -> Unit {

    override fun invoke(module: Module) {
        module.run {
            single<Application> { application } binds arrayOf(Context::class, Application::class)
        }
    }
}
