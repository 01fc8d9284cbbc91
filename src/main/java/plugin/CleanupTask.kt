/*
 * Runs a StaleDirCleaner through the owner's lock file and discards anything it throws.
 */
package plugin

internal class CleanupTask(private val owner: PluginLoader) : () -> Unit {
  override fun invoke() {
    try {
      owner.lockFile.withFileLock(StaleDirCleaner(owner))
    }
    catch (e: Throwable) {
      // 忽略异常
    }
  }
}
