/*
 * Builds a segmented zip download for a virtual game APK, then starts it at once or hands it to a
 * queue; the task's chunk filtering, chunk priority and rebuild hooks are wired to one
 * NetInstaller whose base APK directory is dataDir/virtual/data/app. While configuring the
 * installer, startDownload fills two ValueRef holders, a signature provider and a force-check
 * action, and the hooks built afterwards capture those holders. The nested (Int) -> Boolean
 * runners take an attempt index and treat index 2 as the final try, throwing there instead of
 * returning false, matching the indices 0 to 2 that retryUntilSuccess passes.
 */
package app.download2

import android.content.Context
import android.content.pm.Signature
import android.util.LruCache
import com.meta.box.assist.BuildConfig
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.BeforeCompleteException
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.__ErrorCodeException__
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.DownloaderFactory
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadQueue
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTaskBuilder
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.NetInstaller
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces.INetInstaller
import velraro.ErrorCode
import velraro.ErrorCodeException
import velraro.codeValue
import java.io.File
import brilaria.delegate.KernelHolder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.net.Logger
import kotlinx.coroutines.Dispatchers

/**
 * 虚拟游戏下载流程，负责串联多个安装阶段与错误恢复策略。
 */
class VirtualGameDownloader(val context: Context) {

    /**
     * Lightweight value holder for deferred lambda captures.
     */
    class ValueRef<T>(var value: T? = null)

    /**
     * Runnable-like action that is allowed to throw, used for `forceCheck`.
     */
    fun interface ThrowingRunnable {

        @Throws(Throwable::class)
        fun run()
    }

    /**
     * Supplies signatures when asked rather than up front; a null result is turned into an empty
     * array by AcceptVerifier.
     */
    fun interface SignatureProvider {

        fun get(): Array<Signature>?
    }

    /**
     * Created on first use only, which is the force-download path where the kernel still has to be
     * initialized.
     */
    private val scope = lazy {
        CoroutineScope(Dispatchers.IO)
    }
    /**
     * Each cache holds at most 32 entries, and with LruCache's default sizeOf every entry counts
     * as one, so the 33rd put evicts the least recently used key.
     */
    val intCache = LruCache<String, Int>(32)
    val booleanCache = LruCache<String, Boolean>(32)

    /**
     * 构建并启动虚拟游戏的 zip 分片下载任务，
     * 串联虚拟安装、签名校验与强制校验等回调。
     */
    fun startDownload(
        packageName: String,
        apkUrl: String,
        resId: Long,
        onlyKey: String,
        weight: Float,
        priority: Int,
        localQueue: IDownloadQueue?,
        isForceDownload: Boolean,
        segSize: Long,
        threadCount: Int,
        fakeInterrupt: () -> Unit,
        interrupt: () -> Unit,
        progress: (Long, Long) -> Unit,
        onSucceed: (File) -> Unit,
        onFailed: (ErrorCodeException) -> Unit,
        taskBuildBlock: (IDownloadTaskBuilder) -> Unit,
        apkVerifier: (File, Boolean) -> Unit,
    ) {
        // Segment size and thread count are set before any zip hooks are added.
        val baseBuilder = DownloaderFactory.newDownloadZipTaskBuilder()
            .segSize(segSize)
            .threadCount(threadCount)
        // Both holders start null and are filled inside the installer's also block below;
        // callbacks capture the holders rather than their values, so they read whatever has been
        // set by the time they run.
        val signatureRef = ValueRef<SignatureProvider?>(null)
        val forceCheckRef = ValueRef<ThrowingRunnable?>(null)
        // The installer's base APK directory resolves to dataDir/virtual/data/app.
        val workRoot = File(context.applicationInfo.dataDir, "virtual")
        val virtualDir = File(workRoot, "data/app")
        val netInstaller = NetInstaller()
            .setForceFullLib(BuildConfig.IS_DOWNLOAD_FULL_LIB)
            .setPackageName(packageName)
            .setBaseApkDir(virtualDir)
            .also { installer ->
                // resolve the base apk once up front
                installer.baseApk
                // InstallerSignatureProvider reads installer.sig on each get(), not at this point.
                signatureRef.value = InstallerSignatureProvider(installer)
                // ForceCheckAction calls the installer's forceCheck and then apkVerifier with the
                // base APK and the isFullLib flag.
                forceCheckRef.value = ForceCheckAction(installer, apkVerifier)
            }
        // The chunk-priority bridge and the complete callback share this list: the names of the
        // entries skipped (libs of other ABIs).
        val apkCache = ArrayList<String>()
        // Captured once and handed to the completion callback, the same file that saveFile
        // receives below.
        val baseApk = netInstaller.baseApk
        // Each installer hook gets its own InstallerCallback around the same installer, and
        // addZipChunkPriority is called twice, first with the installer and then with the bridge
        // sharing apkCache. setQueue receives -priority, inverting the caller's sign. lastProgress
        // scales weight to a base of 10000: weight 0.25 gives lastProgress(2500, 10000).
        // taskBuildBlock runs after all built-in settings, just before build, so it sees the fully
        // configured builder.
        val downloadTask = baseBuilder
            .addZipPreChunkFilter(InstallerCallback(netInstaller))
            .whenZipPreChunkComplete(InstallerCallback(netInstaller))
            .addZipChunkPriority(InstallerCallback(netInstaller))
            .addZipChunkPriority(DownloadCallbackBridge(netInstaller, apkCache))
            .addZipRebuildFilter(InstallerCallback(netInstaller))
            .onRebuildComplete(DownloadCallbackBridge(this, netInstaller))
            .saveFile(netInstaller.baseApk)
            .whenFakeInterrupt(
                FakeInterruptCallback(1, fakeInterrupt),
            )
            .whenComplete(
                InstallCompleteCallback(
                    interrupt,
                    this,
                    packageName,
                    apkCache,
                    onSucceed,
                    baseApk,
                    onFailed,
                    apkUrl,
                    signatureRef,
                ),
            )
            .whenFinalCheck(DownloadCallbackBridge(this, forceCheckRef))
            .setQueue(localQueue, onlyKey, -priority, resId)
            .whenProgress(ProgressCallback(progress, 1))
            .url(apkUrl)
            .lastProgress((10000L * weight).toLong(), 10000L)
            .apply(taskBuildBlock)
            .build()

        // Forced downloads bypass the queue; all other downloads are only added to it.
        if (isForceDownload) {
            // With the kernel already reloaded, the task starts immediately and no coroutine is
            // launched.
            if (KernelHolder.instance.mReloadFinish) {
                downloadTask.startAsync()
                return
            }
            // Kernel init runs on an IO coroutine before the task starts. Progress is first
            // reported as 10000 and weight × 10000, so weight 0.4 calls progress(10000, 4000).
            scope.value.launch(Dispatchers.IO) {
                val s = "<h4xd6d>  virtual core not init  percent:${weight}, total:10000"
                Logger.logger.debug(s)
                progress(10000, (weight * 10000).toLong())
                KernelHolder.instance.init()
                downloadTask.startAsync()
            }
        } else {
            // Start time is left to the queue supplied through setQueue.
            downloadTask.addToQueue()
        }
    }

    /**
     * Runs [action] up to three times with the attempt index, pausing 50 ms after each failed attempt.
     */
    fun retryUntilSuccess(action: (Int) -> Boolean): Boolean {
        // Holds the latest attempt's result. The loop always runs at least once, so the initial
        // false is never returned unchanged.
        var result = false
        for (newIndex in 0 until 3) {
            result = action(newIndex)
            // Stops on success or after index 2, so no pause follows the last attempt. Failing at
            // 0 and 1 and succeeding at 2 returns true after two 50 ms pauses. Exceptions from
            // action are not caught and end the loop.
            if (result || newIndex == 3 - 1) {
                break
            }
            // An interrupted sleep is swallowed, and the next attempt still runs.
            runCatching {
                Thread.sleep(50)
            }
        }
        return result
    }

    /**
     * Maps the virtual install status code to an error code and cause.
     */
    fun buildInstallResult(): Triple<Int, String, Long> {
        // Asks the virtual core for its recorded failure cause of the accept step.
        val status = KernelHolder.instance.virtualCore().acceptFailureCause()
        val cause: String
        // Statuses 0 to 5 each map to their own cause text and error code. Any other status keeps
        // the generic code and embeds the number, so status 7 gives cause
        // "InstallVirtualReturnFalse_7".
        val code: Long = when (status) {
            0 -> {
                cause = "InstallVirtualReturnFalse_SuccessButAcceptFalse"
                ErrorCode.CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE_CAUSE_0.codeValue()
            }

            1 -> {
                cause = "InstallVirtualReturnFalse_NewerSDKVersionRequired"
                ErrorCode.CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE_CAUSE_1.codeValue()
            }

            2 -> {
                cause = "InstallVirtualReturnFalse_FailedToParseAPK"
                ErrorCode.CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE_CAUSE_2.codeValue()
            }

            3 -> {
                cause = "InstallVirtualReturnFalse_UnknownErrorDuringVPackageCreation"
                ErrorCode.CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE_CAUSE_3.codeValue()
            }

            4 -> {
                cause = "InstallVirtualReturnFalse_FailedToObtainSignatures"
                ErrorCode.CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE_CAUSE_4.codeValue()
            }

            5 -> {
                cause = "InstallVirtualReturnFalse_FailedToBuildPackageCache"
                ErrorCode.CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE_CAUSE_5.codeValue()
            }

            else -> {
                cause = "InstallVirtualReturnFalse_$status"
                ErrorCode.CODE_VIRTUAL_INSTALL_ERROR_RETURN_FALSE.codeValue()
            }
        }
        // The raw status is returned with the cause and code so callers can report all three.
        return Triple(status, cause, code)
    }

    /**
     * Runs the force-check runnable from the shared holder. An empty holder counts as success,
     * because run() is then skipped and true is returned.
     */
    class ForceCheckRunner(
        private val runnableRef: ValueRef<ThrowingRunnable?>,
    ) : (Int) -> Boolean {
        override fun invoke(p1: Int): Boolean {
            val start = System.currentTimeMillis()
            runCatching {
                runnableRef.value?.run()
                val cost = System.currentTimeMillis() - start
                Logger.logger.debug("<h4xd6d> forceCheck succeed cost:$cost")
                // runCatching is inline, so this return exits invoke directly with true.
                return true
            }.onFailure { throwable ->
                Logger.logger.error(throwable, "<h4xd6d> forceCheck")
                val cost = System.currentTimeMillis() - start
                Logger.logger.debug("<h4xd6d> forceCheck failed cost:$cost")
                // Before the final index a failure only yields false, letting the retry loop try
                // again.
                if (p1 != 2) {
                    return false
                }
                // On the final attempt, error-code exceptions are rethrown as they are and
                // anything else is wrapped in a RuntimeException.
                if (throwable is __ErrorCodeException__) {
                    throw throwable
                }
                throw RuntimeException(throwable)
            }
            return false
        }
    }

    /**
     * Calls the installer's onRebuildComplete for the rebuilt file and reports success as true.
     * Failures return false before index 2 and are rethrown unchanged at index 2.
     */
    class RebuildCompleteHandler(
        private val installer: INetInstaller,
        private val file: File,
    ) : (Int) -> Boolean {
        override fun invoke(p1: Int): Boolean {
            val start = System.currentTimeMillis()
            runCatching {
                installer.onRebuildComplete(file)
                val elapsed = System.currentTimeMillis() - start
                Logger.logger.debug("<h4xd6d> onRebuildComplete succeed cost:$elapsed")
                return true
            }.onFailure {
                val cost = System.currentTimeMillis() - start
                Logger.logger.warn("<h4xd6d> onRebuildComplete failed cost:$cost")
                if (p1 != 2) {
                    return false
                }
                throw it
            }
            return false
        }
    }

    /**
     * Calls the virtual core's accept for the package with the provider's signatures and returns
     * its boolean as is; a false result leaves every shared ref untouched.
     */
    class AcceptVerifier(
        private val packageName: String,
        private val signatureRef: ValueRef<SignatureProvider?>,
        private val interruptedRef: Ref.BooleanRef,
        private val errorRef: Ref.ObjectRef<Throwable?>,
        private val errorCodeRef: Ref.LongRef,
        private val errorTypeRef: Ref.ObjectRef<String?>,
    ) : (Int) -> Boolean {
        override fun invoke(p1: Int): Boolean {
            val start = System.currentTimeMillis()
            try {
                val coreV = KernelHolder.instance.virtualCore()
                val packageName = packageName
                val signatureProvider = signatureRef.value
                // A missing provider or a null signature array both fall back to an empty array.
                val signatureArray = signatureProvider?.get()
                val result = coreV.accept(packageName, signatureArray ?: emptyArray())
                val cost = System.currentTimeMillis() - start
                Logger.logger.debug("<h4xd6d> accept succeed=$result cost:$cost")
                return result
            } catch (throwable: Throwable) {
                val cost = System.currentTimeMillis() - start
                Logger.logger.error(throwable, "<h4xd6d> accept failed cost:$cost")
                // Non-final attempts swallow the exception and report false.
                if (p1 != 2) {
                    return false
                }
                // The shared refs are written before the rethrow, so a caller catching the
                // exception can read the interrupted flag, the cause, the code and
                // "InstallVirtualError".
                interruptedRef.element = true
                errorRef.element = throwable
                errorCodeRef.element = ErrorCode.CODE_VIRTUAL_INSTALL_ERROR.codeValue()
                errorTypeRef.element = "InstallVirtualError"
                throw throwable
            }
        }
    }

    /**
     * Same predicate shape as the other checkers: a BeforeCompleteException stores true in matched
     * and returns false.
     */
    class BeforeCompleteChecker(
        private val matched: Ref.BooleanRef,
    ) : (Throwable) -> Boolean {
        override fun invoke(it: Throwable): Boolean {
            val result = it is BeforeCompleteException
            matched.element = result
            return !result
        }
    }

    class InstallerSignatureProvider(
        private val installer: INetInstaller,
    ) : SignatureProvider {
        /**
         * Reads the installer's signatures at call time, so a value set after construction is
         * still seen.
         */
        override fun get(): Array<Signature>? = installer.sig
    }

    class ForceCheckAction(
        private val installer: INetInstaller,
        private val apkVerifier: (File, Boolean) -> Unit,
    ) : ThrowingRunnable {
        /**
         * The verifier runs only if forceCheck returns normally; a throw from forceCheck skips it
         * and propagates to the caller.
         */
        override fun run() {
            installer.forceCheck()
            apkVerifier(installer.baseApk, installer.isFullLib)
        }
    }

}
