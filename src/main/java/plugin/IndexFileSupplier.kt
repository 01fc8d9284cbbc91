/*
 * Points at a fixed-name index file in the given directory without creating it.
 */
package plugin

import java.io.File

internal class IndexFileSupplier(private val directory: File) : () -> File {
  override fun invoke(): File {
    return File(directory, "p4n.h4x.i2o")
  }
}
