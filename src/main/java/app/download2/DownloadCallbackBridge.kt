package app.download2

import android.os.Bundle

import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.t_2

import com.meta.box.assist.ui.dialog.SimpleDialogFragment
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipFinalCheck
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPriority
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipRebuildComplete
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces.INetInstaller

import java.io.File

/**
 * One class serves several callbacks. Each method casts first and second to the types its caller
 * passed, so a mismatched pair throws ClassCastException.
 */
class DownloadCallbackBridge(
    private val first: Any,
    private val second: Any
) : IDownloadZipPriority, IDownloadZipRebuildComplete, IDownloadZipFinalCheck, FragmentResultListener {

    /**
     * The order is swapped: installer becomes first and handler second, which matches the casts in
     * on().
     */
    constructor(
        handler: VirtualGameDownloader,
        installer: INetInstaller
    ) : this(installer, handler)

    override fun onFragmentResult(requestKey: String, bundle: Bundle) {
        val args = first as SimpleDialogFragment.DialogArgs
        val activity = second as t_2
        when (requestKey) {
            "SimpleDialogFragment_Request_Key_Result" -> {
                // A bundle without a result defaults to 2 and is handled as a dismiss.
                val intResult = bundle.getInt("SimpleDialogFragment_Result_Key", 2)
                when (intResult) {
                    0 -> {
                        BindingFragmentViewBinding.logger.a("LEFT")
                        args.titleVisible?.invoke()
                        // Every handled result ends with the same two calls on activity.q(). An
                        // unknown value does nothing.
                        activity.q().e("SimpleDialogFragment_Request_Key_Result")
                        activity.q().f()
                    }

                    1 -> {
                        BindingFragmentViewBinding.logger.a("RIGHT")
                        args.contentVisible?.invoke()
                        activity.q().e("SimpleDialogFragment_Request_Key_Result")
                        activity.q().f()
                    }

                    2 -> {
                        BindingFragmentViewBinding.logger.a("DISMISS")
                        activity.q().e("SimpleDialogFragment_Request_Key_Result")
                        activity.q().f()
                    }

                    else -> Unit
                }
            }
        }
    }

    override fun check() {
        // This cast only checks the type; the value is unused.
        first as VirtualGameDownloader
        val forceCheck = second as VirtualGameDownloader.ValueRef
        VirtualGameDownloader.retryUntilSuccess(VirtualGameDownloader.ForceCheckTask(forceCheck))
    }

    override fun get(
        name: String?
    ): Int {
        val installer = first as INetInstaller
        val skippedFiles = second as MutableList<String>
        val result = installer.addZipChunkPriority(name)
        // A -1 for a non-null name is recorded as skipped. The result is returned either way.
        if (name != null && result == -1) {
            skippedFiles += name
        }
        return result
    }

    override fun on(
        packagePathFile: File
    ) {
        second as VirtualGameDownloader
        val installer = first as INetInstaller
        VirtualGameDownloader.retryUntilSuccess(VirtualGameDownloader.RebuildCompleteTask(installer, packagePathFile))
    }
}
