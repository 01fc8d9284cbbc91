/*
 * Installs a local APK by passing it to the virtual downloader as a file URL, and reports the
 * outcome through a boolean callback. It first picks the file to use. On older hosts it falls back
 * to a cached path derived from the game info cache, and it reports false whenever no non-empty
 * file is found. If the cache has no entity, it records the APK as a sdcard game before the
 * download starts. The download's callbacks log each outcome and map interrupt and failure to
 * false and success to true, and a verifier rejects archives the package manager cannot parse.
 */
package app.download

import app.download2.NoOpTaskBuilderAction
import app.host.provider.HostDataProvider
import app.util2.ApkInfoLoader
import com.meta.box.assist.data.model.ApkInfo
import com.meta.box.assist.data.model.MetaAppInfoEntity
import velraro.ErrorCodeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import brilaria.delegate.KernelHolder
import java.io.File
import timber.log.Timber

suspend fun GameDownloaderInteractor.installVA(
    pkg: String?,
    callback: Function1<Boolean, kotlin.Unit>,
    gameId: Long,
    file: File,
) {
    if (pkg.isNullOrEmpty()) {
        callback(false)
        return
    }
    val gameRes = metaRepository.getGameInfoCache(gameId)
    val metaAppInfoEntity =
        gameRes?.data as MetaAppInfoEntity?
    val apkFile = if (HostDataProvider.getBuildConfigData().metaVersionCode < 3770000) {
        if (file.exists() && file.length() > 0) {
            file
        } else {
            if (metaAppInfoEntity != null) {
                val realApkFile =
                    GameDownloaderInteractor.apkFile(
                        metaAppInfoEntity.packageName,
                        metaAppInfoEntity.id,
                        metaAppInfoEntity.centralDirectorySHA1
                    )
                if (realApkFile.exists() && realApkFile.length() > 0) {
                    realApkFile
                } else {
                    callback(false)
                    return
                }
            } else {
                callback(false)
                return
            }
        }
    } else {
        file
    }
    val apkLength = apkFile.length()
    // This check is repeated because the newer-host branch skips the fallback, so the given file
    // may still be absent or empty here.
    if (!apkFile.exists() || apkLength <= 0) {
        callback(false)
        return
    }
    val path = apkFile.absolutePath
    // Builds a file URL with exactly one leading slash after "file:": both "data/x.apk" and
    // "/data/x.apk" become "file:/data/x.apk".
    val url = "file:" + (if (path.startsWith('/')) path else "/$path")
    val interrupt: () -> Unit = {
        Timber.d("installVa interrupt")
        callback(false)
    }
    val onFail: (ErrorCodeException) -> Unit = { cause ->
        Timber.i(
            "installVa failed %s, %s, %s",
            cause.errorCode,
            cause.errorType,
            cause.errorMsg,
        )
        callback(false)
    }
    val onSucceed: (File) -> Unit = { file ->
        Timber.i(
            "installVa succeed %s, %s, %s",
            pkg,
            url,
            file,
        )
        callback(true)
    }
    val verifyApkFile: (File, Boolean) -> Unit = { file, isFullLib ->
        Timber.d(
            "verifyApkFile package:${pkg} isFullLib:%s",
            isFullLib
        )
        val result =
            kotlin.runCatching {
                context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
                    ?: throw IllegalArgumentException("Package info is null.")
            }
        val cause = result.exceptionOrNull()
        if (cause != null) {
            val centralDirectorySha1 = KernelHolder.instance.apkHelper().getCentralDirectorySha1(file)
            throw Exception(
                String.format(
                    "Failed to parse package info. pkg:%s isFullLib:%s localFileCentralDirectorySha1:%s expectCentralDirectorySha1:%s",
                    pkg,
                    isFullLib,
                    centralDirectorySha1,
                    "...",
                ),
                cause
            )
        }
    }
    val progress: (Long, Long) -> Unit = { total, soFarBytes ->
        Timber.d("installVa percent:%s", soFarBytes.toFloat() / total)
    }
    val downloadElapse = getDownloadSegment(apkLength)
    val segmentSize = downloadElapse.first
    val segmentCount = downloadElapse.second
    // Only when the cache has no entity is the APK read on the IO dispatcher and recorded at full
    // progress; pkg!! cannot fail because of the early return above.
    if (metaAppInfoEntity == null) {
        val entity: ApkInfo? = if (apkFile.exists() && apkFile.length() > 0L) {
            withContext(Dispatchers.IO) {
                ApkInfoLoader(context, apkFile).load()
            }
        } else {
            null
        }
        if (entity != null) {
            val installInfo = loadSdcardApk(entity, gameId, pkg!!)
            updateMyGameInfo(installInfo, 1f)
        }
    }
    virtualDownloader.value.startDownload(
        pkg,
        url,
        apkLength,
        "install-update-${buildKey(gameId, pkg)}",
        0f,
        1,
        downloadQueue,
        true,
        segmentSize,
        segmentCount,
        interrupt,
        {},
        progress,
        onSucceed,
        onFail,
        NoOpTaskBuilderAction,
        verifyApkFile,
    )
}
