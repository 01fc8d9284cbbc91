/*
 * Builds a new download queue with strategy 1 that reports each task status change to the
 * interactor's stateListener.
 */
package app.download

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.DownloaderFactory
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadQueue

class DownloadQueueInitializer(
    val outer: GameDownloaderInteractor
) : Function0<IDownloadQueue> {
    override fun invoke(): IDownloadQueue =
        DownloaderFactory.newQueue()
            .setStrategy(1)
            .setTaskStatusCallback(outer.stateListener)
}
