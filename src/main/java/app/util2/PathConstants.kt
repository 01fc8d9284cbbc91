/*
 * Holds the absolute path of the device data directory, read once on first use.
 */
package app.util2

import android.os.Environment

object PathConstants {

    val dataDirectory: String by lazy {
        Environment.getDataDirectory().absolutePath
    }

}
