/*
 * Forwards the total and current progress values, in that order, to a two-argument lambda; both
 * kind branches make the same call.
 */
package app.download2

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadProgress

class ProgressCallback(
    private val progress: Function2<Long, Long, Unit>,
    private val kind: Int,
) : IDownloadProgress {
    override fun on(total: Long, current: Long) {
        when (kind) {
            0 -> progress.invoke(total, current)
            else -> progress.invoke(total, current)
        }
    }
}
