/*
 * Builds a new ServiceDelegate per invoke; MetaDelegates.serviceProvider caches the first.
 */
package brilaria.delegate

object ServiceFactory : () -> ServiceDelegate {
    override fun invoke() = ServiceDelegate()
}
