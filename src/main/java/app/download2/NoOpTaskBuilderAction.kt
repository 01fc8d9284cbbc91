/*
 * Task-builder action that does nothing and leaves any IDownloadTaskBuilder it receives unchanged.
 */
package app.download2

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTaskBuilder

object NoOpTaskBuilderAction : (IDownloadTaskBuilder) -> Unit {
    override fun invoke(p1: IDownloadTaskBuilder) = Unit
}
