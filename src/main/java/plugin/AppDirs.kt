/*
 * Holds the platform data directory's absolute path, resolved once, on first read of the lazy
 * value.
 */
package plugin

import android.os.Environment

internal object AppDirs {

  @JvmField
  val dataDirectory = lazy {
    Environment.getDataDirectory().absolutePath
  }
}
