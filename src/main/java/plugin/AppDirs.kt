package plugin

import android.os.Environment
import app.LazyFactory

internal object AppDirs {

  @JvmField
  val dataDirectory = LazyFactory.create {
    Environment.getDataDirectory().absolutePath
  }
}
