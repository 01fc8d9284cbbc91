/*
 * Creates a new PercentCache bound to the given interactor on each call.
 */
package app.download

internal class PercentCacheFactory(private val installer: GameDownloaderInteractor) : Function0<PercentCache> {

    override fun invoke(): PercentCache {
        return PercentCache(installer)
    }
}
