/*
 * Points at the fixed-name lock file inside the owner's hotfix directory, not creating it.
 */
package plugin

import java.io.File

internal class LockFileSupplier(private val owner: PluginLoader) : () -> File {
  override fun invoke(): File {
    return File(owner.hotfixDir, "c2r.l2k")
  }
}
