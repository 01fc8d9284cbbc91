package app.download

import java.io.File

class VirtualDirProvider(
    val outer: GameDownloaderInteractor
) : Function0<Any> {
    /**
     * Parent of virtual/data/app; only the path is built, not the directory.
     */
    override fun invoke(): Any =
        File(outer.context.applicationInfo.dataDir, "virtual")
}
