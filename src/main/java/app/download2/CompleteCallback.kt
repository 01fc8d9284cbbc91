/*
 * Turns the download library's completion callback into three lambdas: the target file goes to
 * onSucceed on success, and an ErrorCodeException built from the throwable and code goes to
 * onFailed on failure.
 */
package app.download2

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCacheCleanup
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadComplete

import java.io.File
import app.util.CoreUtils
import velraro.ErrorCodeException

class CompleteCallback(
    private val interrupt: Function0<Unit>,
    private val onSucceed: Function1<File, Unit>,
    private val apkFile: File,
    private val onFailed: Function1<ErrorCodeException, Unit>,
) : IDownloadComplete {
    override fun on(
        succeeded: Boolean,
        isInterrupted: Boolean,
        throwable: Throwable?,
        code: Long,
        cleanup: IDownloadCacheCleanup
    ) {
        // Interruption is checked first, so an interrupted run never reaches onSucceed, even when
        // succeeded is true.
        when {
            isInterrupted -> interrupt()
            succeeded -> onSucceed(apkFile)
            else -> onFailed(CoreUtils.toErrorInfo(throwable, code))
        }

    }
}
