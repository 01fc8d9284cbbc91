package plugin

import analytics.core.Pandora2

internal object MinFreeSpaceConfig : () -> Any? {
  override fun invoke(): Any? {
    // Reads the minimal free space setting. 5242880 is 5 × 1024 × 1024.
    return Pandora2.getValue(5242880L, "control_kernel_extract_require_minimal_free_space")
  }
}
