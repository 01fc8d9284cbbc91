/*
 * Makes a new inner Holder bound to the given PluginLoader on each call.
 */
package plugin

internal class SecondaryFactory(private val owner: PluginLoader) : () -> PluginLoader.Holder {
  override fun invoke(): PluginLoader.Holder {
    return owner.Holder()
  }
}
