/*
 * Describes a plugin stored in the APK assets and copies it to a target file checked by SHA-1.
 * extractFromAssets returns true at once when checkFileSha1 already matches; otherwise it makes
 * the parent directory, recreates the file from the asset and hashes it again.
 */
package plugin

import android.content.Context
import app.net.Logger
import java.io.File

data class PluginInfoInAsset(
  val assetsName: String,
  val abi: String,
  val timeStamp: Long,
  val version: String,
  val sha1: String,
  val file: File,
) {

  /**
   * 解压 ASSETS 到完好状态
   */
  fun extractFromAssets(context: Context): Boolean {
    var ret = checkFileSha1()
    if (ret) {
      Logger.debug("PluginInfoInAsset file is already")
      return true
    }
    val out = file
    out.parentFile?.let {
      if (!it.exists()) {
        it.mkdirs()
      }
    }
    // Drops any old or partial copy before writing a fresh one.
    out.delete()
    ret = try {
      val stream = context.assets.open(assetsName)
      run { stream.writeStream(out, true); true }
    }
    catch (e: Throwable) {
      Logger.error(e, "PluginInfoInAsset saveFileFromApkAssets error")
      file.delete()
      false
    }
    if (ret) {
      // A copy that was written but hashes differently still yields false.
      ret = checkFileSha1()
    }
    return ret
  }

  /**
   * 检查文件是否完好
   */
  fun checkFileSha1(): Boolean {
    try {
      val p = file
      if (!p.exists() || !p.isFile || p.length() <= 0) {
        return false
      }
      val expect = sha1
      val real = p.fileSha1()
      Logger.debug("PluginInfoInAsset file sha1 $real")
      // Ignores case, so hex digests in upper or lower case both match.
      return expect.equals(real, true)
    }
    catch (e: Throwable) {
      Logger.error(e, "PluginInfoInAsset checkFileSha1 error")
    }
    return false
  }
}
