/*
 * Supplies a fresh, empty ObserverRegistry of Any on each call.
 */
package app.download

import app.observer.ObserverRegistry

object CacheFactory : Function0<ObserverRegistry<Any>> {
    override fun invoke(): ObserverRegistry<Any> = ObserverRegistry<Any>()
}
