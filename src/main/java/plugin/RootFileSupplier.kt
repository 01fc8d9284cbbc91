/*
 * Points at the module-named entry under AppInfo.dataFile without creating it.
 */
package plugin

import java.io.File

internal class RootFileSupplier(private val owner: PluginLoader) : () -> File {
  override fun invoke(): File {
    return File(AppInfo.dataFile, owner.moduleName)
  }
}
