package plugin

/** The asset plugin the loader falls back to. */
internal class ApiClientProvider(private val owner: PluginLoader) : () -> PluginInfoInAsset {
    override fun invoke(): PluginInfoInAsset = AppInfo.assetsCoreInfo.info
}
