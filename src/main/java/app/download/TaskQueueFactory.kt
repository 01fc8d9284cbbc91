/*
 * Returns a new DownloadQueue on each call, typed as Any.
 */
package app.download

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.DownloadQueue

object TaskQueueFactory : Function0<Any> {
    override fun invoke(): Any = DownloadQueue()
}
