/*
 * Turns the end of a download-and-install run into one call to onSucceed or onFailed. On success,
 * it verifies the install through the downloader's retryUntilSuccess; if that fails, it takes the
 * error code and type from buildInstallResult. On failure, it runs a chain of checks on the
 * throwable to decide whether to delete the APK, clear the download cache and flag the package in
 * booleanCache. One error kind is counted per URL, so it only clears the download on a repeat.
 */
package app.download2

import android.app.ActivityManager
import android.content.Context

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCacheCleanup
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadComplete

import java.io.File
import app.net.Logger
import app.util.CoreUtils
import velraro.Dex2OatExceptionCheck
import velraro.ErrorCode
import velraro.ErrorCodeException
import velraro.FinalDex2OatExceptionCheck
import velraro.FinalUnzipLibSoCheck
import velraro.UnzipLibSoCheck
import velraro.ZipEntryIntegrityCheck
import velraro.ZipRebuildingCheck
import velraro.codeValue
import java.util.Locale

import kotlin.jvm.internal.Ref

class InstallCompleteCallback(
	private val interrupt: Function0<Unit>,
	private val installer: VirtualGameDownloader,
	private val packageName: String,
	private val skippedFiles: ArrayList<String>,
	private val onSucceed: Function1<File, Unit>,
	private val apkFile: File?,
	private val onFailed: Function1<ErrorCodeException, Unit>,
	private val apkUrl: String,
	private val sigGetter: VirtualGameDownloader.ValueRef<VirtualGameDownloader.SignatureProvider?>,
) : IDownloadComplete {

	override fun on(
		succeed: Boolean,
		isInterrupted: Boolean,
		throwable: Throwable?,
		code: Long,
		callback: IDownloadCacheCleanup
	) {
		val action = interrupt
		val installerRef = installer
		val pkgName = packageName
		val skipped = skippedFiles
		val onSucceedCb = onSucceed
		val onFailedCb = onFailed
		val apkUrlValue = apkUrl
		val sigGetterRef = sigGetter
		
		val message = String.format(
			Locale.ENGLISH, "succeeded %s interrupt %s code %x %s", succeed, isInterrupted, code, throwable
		)
		
		// Set when the success path must discard the download; it is read after the catch, so
		// cleanup still happens after the thrown failure is caught.
		val needRestoreMirror = Ref.BooleanRef()
		with(Logger.logger) {
			debug("<h4xd6d> whenComplete %s", message)
			// An interrupted run only calls interrupt: neither result callback fires and nothing
			// is deleted.
			if (isInterrupted) {
				d("<h4xd6d> whenComplete isInterrupted")
				action()
				return
			}
			
			val booleanCache = installerRef.booleanCache
			val file = apkFile
			
			if (succeed) {
				// These Ref holders let AcceptVerifier write the error code, error type and cause
				// that the failure report uses if verification does not pass.
				val definedInstallErrorCallbackSuccessFailed = Ref.LongRef().apply {
					element = ErrorCode.CODE_VIRTUAL_INSTALL_ERROR_CALLBACK_SUCCESS_FAILED.codeValue()
				}
				
				val callOnsucceedErrorType = Ref.ObjectRef<String?>().apply { element = "CallOnSucceedError" }
				
				val callCodeException: Throwable = try {
					val callbackThrowable = Ref.ObjectRef<Throwable?>()
					val acceptVerified = installerRef.retryUntilSuccess(
						VirtualGameDownloader.AcceptVerifier(
							pkgName,
							sigGetterRef,
							needRestoreMirror,
							callbackThrowable,
							definedInstallErrorCallbackSuccessFailed,
							callOnsucceedErrorType
						)
					)
					if (acceptVerified) {
						d("<h4xd6d> whenComplete succeed")
						// The return skips the failure report, but any exception from onSucceed,
						// including a null apkFile, is caught below and reported through onFailed
						// with type "CallOnSucceedError".
						onSucceedCb(file!!)
						return
					}
					// Reaching here means verification failed. The download is marked for removal,
					// and buildInstallResult supplies the failure cause, the error type and the
					// code.
					needRestoreMirror.element = true
					val result = installerRef.buildInstallResult()
					val failureCause = (result.first as Number).toInt()
					callOnsucceedErrorType.element = result.second
					definedInstallErrorCallbackSuccessFailed.element = (result.third as Number).toLong()
					
					// Thrown only to be caught at once, so this failure and any direct exception
					// end up as one throwable; isFullLib is true when no files were skipped.
					throw Exception(
						"install accept $pkgName failed failureCause:$failureCause isFullLib:${skipped.isEmpty()}",
						callbackThrowable.element
					)
				} catch (e: Throwable) {
					e
				}
				val throwable1 = callCodeException
				throwable1.printStackTrace()
				
				// Deletion and cache cleanup are wrapped separately, so a failure in one does not
				// stop the other or the booleanCache flag.
				if (needRestoreMirror.element) {
					try {
						file?.delete()
					} catch (t: Throwable) {
						Logger.logError(t)
					}
					try {
						callback.cleanup()
					} catch (t: Throwable) {
						Logger.logError(t)
					}
					booleanCache.put(pkgName, true)
				}
				d(throwable1, "<h4xd6d> whenComplete succeed catch error, errorType " + callOnsucceedErrorType.element + ", " + throwable1.message)
				onFailedCb(
					ErrorCodeException(
						definedInstallErrorCallbackSuccessFailed.element,
						callOnsucceedErrorType.element as String,
						throwable1.message ?: "",
						throwable1
					)
				)
				
			} else {
				// The five checks run in order, and each later one runs only if none before it
				// matched; any match means the download is deleted. A null throwable matches none.
				var shouldDeleteByThrowable = throwable?.let { cause ->
					val found = Ref.BooleanRef()
					ErrorUtils.ensureBytes(cause, FinalUnzipLibSoCheck(found))
					found.element
				} == true
				
				if (!shouldDeleteByThrowable) {
					shouldDeleteByThrowable = throwable?.let { cause ->
						val found = Ref.BooleanRef()
						ErrorUtils.ensureBytes(cause, Dex2OatExceptionCheck(found))
						found.element
					} == true
				}
				if (!shouldDeleteByThrowable) {
					shouldDeleteByThrowable = throwable?.let { cause ->
						val found = Ref.BooleanRef()
						ErrorUtils.ensureBytes(cause, FinalDex2OatExceptionCheck(found))
						found.element
					} == true
				}
				if (!shouldDeleteByThrowable) {
					shouldDeleteByThrowable = throwable?.let { cause ->
						val found = Ref.BooleanRef()
						ErrorUtils.ensureBytes(cause, ZipRebuildingCheck(found))
						found.element
					} == true
				}
				if (!shouldDeleteByThrowable) {
					shouldDeleteByThrowable = throwable?.let { cause ->
						val found = Ref.BooleanRef()
						ErrorUtils.ensureBytes(cause, ZipEntryIntegrityCheck(found))
						found.element
					} == true
				}
				
				var shouldDelete = shouldDeleteByThrowable
				if (shouldDeleteByThrowable.not()) {
					shouldDelete = false
					
					// This error only clears the download once it repeats for the same url
					val countedFailure = throwable?.let { cause ->
						val found = Ref.BooleanRef()
						ErrorUtils.ensureBytes(cause, UnzipLibSoCheck(found))
						found.element
					} == true
					
					if (countedFailure) {
						val failureCounts = installerRef.intCache
						// Example: the first UnzipLibSo failure for a URL stores 1 and keeps the
						// files. The second failure reads 1, deletes the files and removes the
						// count, so counting starts again.
						val keyValue = failureCounts.get(apkUrlValue) ?: 0
						failureCounts.put(apkUrlValue, keyValue + 1)
						
						if (keyValue >= 1) {
							shouldDelete = true
							failureCounts.remove(apkUrlValue)
						}
					}
				}
				if (shouldDelete) {
					try {
						file?.delete()
					} catch (t: Throwable) {
						Logger.logError(t)
					}
					try {
						callback.cleanup()
					} catch (t: Throwable) {
						Logger.logError(t)
					}
					booleanCache.put(pkgName, true)
				}
				
				d(throwable, "<h4xd6d> whenComplete failed")
				val errorInfo = CoreUtils.toErrorInfo(throwable, code)
				
				// A throwable matching BeforeCompleteChecker keeps errorInfo's code and type, but
				// its message gets a note on whether a process named after the app's package plus
				// ":x" is running.
				val beforeComplete = throwable?.let { cause ->
					val found = Ref.BooleanRef()
					ErrorUtils.ensureBytes(cause, VirtualGameDownloader.BeforeCompleteChecker(found))
					found.element
				} == true
				
				if (beforeComplete) {
					val errType = errorInfo.errorCode
					val hostName = errorInfo.errorType
					val sigPassed = installerRef.context
					
					val vaUid = try {
						val manager = sigPassed.getSystemService(Context.ACTIVITY_SERVICE)
						val processName = "${sigPassed.packageName}:x"
						var uid = 0
						// This stores the pid of the first matching process. If
						// runningAppProcesses is null, the loop throws, and the catch turns that
						// into 0.
						for (info in (manager as ActivityManager).runningAppProcesses) {
							if (info.processName == processName) {
								uid = info.pid
								break
							}
						}
						uid
				} catch (e: Throwable) {
					e.printStackTrace()
					0
				}
				
				// VAStatus:x=true only when a matching process with a positive pid was found; no
				// match or any error gives false.
				val statusPassed = vaUid > 0
				onFailedCb(
						ErrorCodeException(
							errType,
							hostName,
							errorInfo.errorMsg + " VAStatus:x=" + statusPassed,
							throwable
						)
					)
				} else {
					onFailedCb(errorInfo)
				}
				return
			}
		}
	}
}
