/*
 * Makes a fresh PluginStore over the owner's hotfix directory on each call.
 */
package plugin

internal class TrackerFactory(private val owner: PluginLoader) : () -> PluginStore {
  override fun invoke(): PluginStore {
    return PluginStore(owner.hotfixDir)
  }
}
