package plugin

internal class PluginInfoFactory(private val owner: PluginLoader) : () -> Any? {
  override fun invoke(): Any {
    // The version is passed as a supplier bound to the owner, not as a computed string.
    return HotfixManager(owner.moduleName, AppContext.appVersionName, owner.hotfixDir,
                         PluginVersionSupplier(owner))
  }
}
