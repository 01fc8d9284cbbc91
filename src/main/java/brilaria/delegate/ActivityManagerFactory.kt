/*
 * Produces a fresh ActivityDelegate on every invoke; MetaDelegates caches the first.
 */
package brilaria.delegate

object ActivityManagerFactory : () -> ActivityManagerApi {
    override fun invoke() = ActivityDelegate()
}
