package app.download

import app.observer.ObserverRegistry

object CacheFactory : Function0<Any> {
    /**
     * Each call returns a separate ObserverRegistry, so callers do not share state.
     */
    override fun invoke(): Any = ObserverRegistry<Any>()
}
