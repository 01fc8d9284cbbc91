/*
 * Gives the virtual path under the app's private data directory.
 */
package app.download

import java.io.File

class VirtualDirProvider(
    val outer: GameDownloaderInteractor
) : Function0<File> {
    override fun invoke(): File =
        File(outer.context.applicationInfo.dataDir, "virtual")
}
