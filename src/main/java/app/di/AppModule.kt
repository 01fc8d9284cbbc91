package app.di

import developer.env.DeveloperEnvViewModel
import org.koin.dsl.module

/**
 * App 侧 Koin 模块：在根作用域中以工厂方式提供 [DeveloperEnvViewModel]。
 */
val module = module {
    // Factory scope: every resolution builds a new view model; none is shared.
    factory {
        DeveloperEnvViewModel(get(), get())
    }
}
