/*
 * Creates a VirtualGameDownloader from the interactor's context on each call.
 */
package app.download

import app.download2.VirtualGameDownloader

class TaskManagerFactory(
    val outer: GameDownloaderInteractor
) : Function0<VirtualGameDownloader> {
    override fun invoke(): VirtualGameDownloader = VirtualGameDownloader(outer.context)
}
