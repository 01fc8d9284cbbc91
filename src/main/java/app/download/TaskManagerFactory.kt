package app.download

import app.download2.VirtualGameDownloader

class TaskManagerFactory(
    val outer: GameDownloaderInteractor
) : Function0<Any> {
    /**
     * Each call creates a new VirtualGameDownloader bound to outer's context.
     */
    override fun invoke(): Any = VirtualGameDownloader(outer.context)
}
