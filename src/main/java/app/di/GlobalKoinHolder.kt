package app.di

import org.koin.core.KoinApplication
import org.koin.core.context.GlobalContext

/** The process's started KoinApplication (null before startKoin). */
object GlobalKoinHolder {
    val koinApplication: KoinApplication? get() = GlobalContext.getKoinApplicationOrNull()
}
