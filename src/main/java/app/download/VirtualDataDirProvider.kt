/*
 * Gives the virtual/data/app path under the app's data directory. Building the File does not
 * create the directory.
 */
package app.download

import java.io.File

class VirtualDataDirProvider(
    val outer: GameDownloaderInteractor
) : Function0<File> {
    override fun invoke(): File =
        File(outer.context.applicationInfo.dataDir, "virtual/data/app")
}
