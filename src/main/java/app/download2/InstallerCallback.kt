/*
 * Adapts one INetInstaller to four zip download callback interfaces, so a single object can be
 * handed wherever any of them is expected. Each override passes its argument to the matching
 * installer method and returns that method's answer unchanged.
 */
package app.download2

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPreChunkComplete
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPreChunkFilter
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPriority
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipRebuildFilter
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces.INetInstaller
import java.io.File

class InstallerCallback(private val installer: INetInstaller) :
    IDownloadZipPreChunkFilter, IDownloadZipPreChunkComplete, IDownloadZipPriority, IDownloadZipRebuildFilter {
    override fun isPre(name: String): Boolean = installer.addZipPreChunkFilter(name)
    override fun handle(names: Set<String>) = installer.whenZipPreChunkComplete(names)
    override fun get(name: String): Int = installer.addZipChunkPriority(name)
    /**
     * A null file from the installer is passed on as null.
     */
    override fun saveTo(name: String): File? = installer.addZipRebuildFilter(name)
}
