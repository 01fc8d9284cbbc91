/*
 * Wraps one success event (entity, file, status) as a function, so it can be applied to each
 * registered download callback.
 */
package app.download

import com.meta.box.assist.data.model.MetaAppInfoEntity
import java.io.File

internal class FileDispatch(
    private val entity: MetaAppInfoEntity,
    private val file: File,
    private val gameStatus: Int
) : Function1<GameDownloaderInteractor.DownloadCallback, Unit> {

    override fun invoke(callback: GameDownloaderInteractor.DownloadCallback) {
        callback.onSucceed(entity, file, gameStatus)
    }
}
