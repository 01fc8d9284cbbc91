/*
 * Checks that a downloaded APK can be parsed by the platform package manager, and is used as a
 * (File, Boolean) callback. It returns normally when parsing yields package info. When parsing
 * throws or yields null, it throws an exception with the package name, the full-library flag, the
 * local file's central-directory SHA-1 and the expected SHA-1 from the entity, and keeps the
 * original failure as its cause.
 */
package app.download

import com.meta.box.assist.data.model.MetaAppInfoEntity
import brilaria.delegate.KernelHolder
import timber.log.Timber
import java.io.File

class ApkFileVerifier(
    private val interactor: GameDownloaderInteractor,
    private val entity: MetaAppInfoEntity
) : (File, Boolean) -> Unit {

    override fun invoke(realFile: File, isFullLibApk: Boolean) {
        Timber.d("verifyApkFile package:" + entity.packageName + " isFullLib:%s", isFullLibApk)
        val result = kotlin.runCatching {
            interactor.context.packageManager.getPackageArchiveInfo(
                realFile.absolutePath, 0
            ) ?: throw IllegalArgumentException("Package info is null.")
        }
        val exception = result.exceptionOrNull()
        if (exception != null) {
            // The digest is computed only after parsing has failed, so it appears only in the
            // error message.
            val localFileDigest: String = KernelHolder
                .instance.apkHelper().getCentralDirectorySha1(realFile)
            val entityResDigest: String? = entity.centralDirectorySHA1
            throw java.lang.Exception(
                String.format(
                    "Failed to parse package info. pkg:%s isFullLib:%s localFileCentralDirectorySha1:%s expectCentralDirectorySha1:%s",
                    entity.packageName, isFullLibApk,
                    localFileDigest, entityResDigest
                ),
                exception
            )
        }
    }
}
