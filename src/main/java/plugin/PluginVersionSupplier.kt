/*
 * Returns the owner's hotfix key for its handler; a non-String result throws ClassCastException.
 */
package plugin

internal class PluginVersionSupplier(private val owner: PluginLoader) : () -> String {
  override fun invoke(): String {
    return owner.hotfixKeyProvider(owner.handler) as String
  }
}
