package plugin

internal class SecondaryFactory(private val owner: PluginLoader) : () -> Any? {
  override fun invoke(): Any {
    // Each call creates a new Holder bound to the owner.
    return owner.Holder()
  }
}
