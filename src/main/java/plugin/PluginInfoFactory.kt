/*
 * Builds a new HotfixManager from the owner's module name, app version name, hotfix directory and
 * version supplier.
 */
package plugin

internal class PluginInfoFactory(private val owner: PluginLoader) : () -> HotfixManager {
  override fun invoke(): HotfixManager {
    return HotfixManager(owner.moduleName, AppInfo.versionName, owner.hotfixDir,
                         PluginVersionSupplier(owner))
  }
}
