package plugin

internal class TrackerFactory(private val owner: PluginLoader) : () -> Any? {
  override fun invoke(): Any {
    // Each call creates a new, separate PluginStore for the hotfix directory.
    return PluginStore(owner.hotfixDir)
  }
}
