package app.download

import app.download2.DownloadQueue

object TaskQueueFactory : Function0<Any> {
    /**
     * Returns a new DownloadQueue on every call; nothing is cached here.
     */
    override fun invoke(): Any = DownloadQueue()
}
