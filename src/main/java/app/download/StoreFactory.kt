package app.download

import app.observer.ObserverRegistry

object StoreFactory : Function0<Any> {
    override fun invoke(): Any = ObserverRegistry<Any>()
}
