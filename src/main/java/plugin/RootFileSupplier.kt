package plugin

import java.io.File

internal class RootFileSupplier(private val owner: PluginLoader) : () -> Any? {
  override fun invoke(): Any {
    // Per-module path under AppContext.root. Only the path is built; nothing is created on disk.
    return File(AppContext.root, owner.moduleName)
  }
}
