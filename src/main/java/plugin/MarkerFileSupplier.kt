/*
 * Points at a fixed-name file in the given directory; nothing is created on disk.
 */
package plugin

import java.io.File

internal class MarkerFileSupplier(private val directory: File) : () -> File {
  override fun invoke(): File {
    return File(directory, "p4n.h4x")
  }
}
