/*
 * One class implements four unrelated callback interfaces over two untyped slots. Each method
 * casts first and second to the types it expects, so the caller must build each instance with the
 * pair that matches the interface it will be registered for. The secondary constructor swaps its
 * arguments, putting the installer in first and the downloader in second, which is the layout that
 * get and on read. A wrong pairing is not caught at construction and fails with ClassCastException
 * only when the callback fires.
 */
package app.download2

import android.os.Bundle

import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.FragmentActivity

import com.meta.box.assist.ui.dialog.SimpleDialogFragment
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipFinalCheck
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPriority
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipRebuildComplete
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces.INetInstaller

import java.io.File
import app.net.Logger

class DownloadCallbackBridge(
    private val first: Any,
    private val second: Any
) : IDownloadZipPriority, IDownloadZipRebuildComplete, IDownloadZipFinalCheck, FragmentResultListener {

    constructor(
        handler: VirtualGameDownloader,
        installer: INetInstaller
    ) : this(installer, handler)

    override fun onFragmentResult(requestKey: String, bundle: Bundle) {
        // Dialog results expect the dialog args in first and the hosting activity in second.
        val args = first as SimpleDialogFragment.DialogArgs
        val activity = second as FragmentActivity
        when (requestKey) {
            "SimpleDialogFragment_Request_Key_Result" -> {
                // A missing result key defaults to 2, the dismiss branch, so the listener is still
                // removed.
                val intResult = bundle.getInt("SimpleDialogFragment_Result_Key", 2)
                when (intResult) {
                    0 -> {
                        Logger.logger.d("LEFT")
                        args.titleVisible?.invoke()
                        // The listener for this key is removed after any handled result, so a
                        // dialog answer is acted on once; pending fragment transactions are then
                        // run at once.
                        activity.supportFragmentManager.clearFragmentResultListener("SimpleDialogFragment_Request_Key_Result")
                        activity.supportFragmentManager.executePendingTransactions()
                    }

                    1 -> {
                        Logger.logger.d("RIGHT")
                        args.contentVisible?.invoke()
                        activity.supportFragmentManager.clearFragmentResultListener("SimpleDialogFragment_Request_Key_Result")
                        activity.supportFragmentManager.executePendingTransactions()
                    }

                    2 -> {
                        Logger.logger.d("DISMISS")
                        activity.supportFragmentManager.clearFragmentResultListener("SimpleDialogFragment_Request_Key_Result")
                        activity.supportFragmentManager.executePendingTransactions()
                    }

                    else -> Unit
                }
            }
        }
    }

    override fun check() {
        val downloader = first as VirtualGameDownloader
        @Suppress("UNCHECKED_CAST")
        val forceCheck = second as VirtualGameDownloader.ValueRef<VirtualGameDownloader.ThrowingRunnable?>
        // The forced check runs through the downloader's retryUntilSuccess rather than being
        // called directly.
        downloader.retryUntilSuccess(VirtualGameDownloader.ForceCheckRunner(forceCheck))
    }

    override fun get(
        name: String?
    ): Int {
        val installer = first as INetInstaller
        val skippedFiles = second as MutableList<String>
        // A result of -1 adds the name to the shared skipped-files list. A null name is still
        // passed to the installer but is never recorded.
        val result = installer.addZipChunkPriority(name)
        if (name != null && result == -1) {
            skippedFiles += name
        }
        return result
    }

    override fun on(
        packagePathFile: File
    ) {
        // Here second holds the downloader, which matches the order the secondary constructor
        // stores.
        val downloader = second as VirtualGameDownloader
        val installer = first as INetInstaller
        downloader.retryUntilSuccess(VirtualGameDownloader.RebuildCompleteHandler(installer, packagePathFile))
    }
}
