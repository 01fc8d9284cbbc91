/*
 * Gives the minimum free space in bytes from a toggle, or 5242880 (5 MiB) when absent or
 * unparsable.
 */
package plugin


internal object MinFreeSpaceConfig : () -> Long {
  override fun invoke(): Long {
    return AppInfo.pandoraToggleGetter?.invoke("control_kernel_extract_require_minimal_free_space", "5242880")?.toLongOrNull() ?: 5242880L
  }
}
