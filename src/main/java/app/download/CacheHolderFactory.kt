/*
 * Creates a new, empty registry of download callbacks each time it is invoked.
 */
package app.download

import app.observer.ObserverRegistry

internal object CacheHolderFactory : Function0<ObserverRegistry<GameDownloaderInteractor.DownloadCallback>> {
    override fun invoke(): ObserverRegistry<GameDownloaderInteractor.DownloadCallback> {
        return ObserverRegistry()
    }
}
