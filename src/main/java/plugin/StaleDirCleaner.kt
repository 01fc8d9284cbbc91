/*
 * Deletes hotfix subdirectories whose recorded plugin hash differs from the one the owner's
 * handler has loaded. A subdirectory is passed over while its own lock file cannot be locked;
 * otherwise its info file is loaded into a fresh PluginStore and compared.
 */
package plugin

import java.io.File
import java.io.RandomAccessFile

/**
 * 遍历热修复所有目录，逐个检查并清理非当前目录
 */
internal class StaleDirCleaner(private val owner: PluginLoader) : (File) -> Unit {
  override fun invoke(f: File) {
    val subDirs = try {
      // A null listing makes the non-null assertion throw, which ends the run with nothing
      // deleted.
      owner.hotfixDir.listFiles()!!
    }
    catch (e: Throwable) {
      // 无法列出目录时直接结束
      return
    }

    for (hotfixDir in subDirs) {
      try {
        // 只处理子目录
        if (!hotfixDir.isDirectory) {
          continue
        }
        RandomAccessFile(File(hotfixDir, "a4e.l2k"), "rw").use { loading ->
          // 加锁失败则跳过该目录
          val tryLock = loading.channel.tryLock() ?: return@use
          tryLock.use {
            val info = File(hotfixDir, "i2o")
            val otherTracker = PluginStore(owner.hotfixDir)
            otherTracker.loadFromInfo(info, true)

            // 看下修复的目录情况 注意 pluginApk 可能为空
            val shouldKeep = otherTracker.pluginApk?.hash == owner.handler.pluginApk?.hash
            if (!shouldKeep) {
              PluginLoader.log.info("delete for clean up:", hotfixDir)
              hotfixDir.deleteRecursively()
            }
            else {
              PluginLoader.log.info("curr using", otherTracker.pluginApk?.file?.parent)
            }
          }
        }
      }
      catch (e: Throwable) {
        // 出错则终止遍历
        break
      }
    }
  }
}
