/*
 * Casts its argument to DownloadCallback and calls onDelete for the entity with code 2. A null or
 * any other argument type throws.
 */
package app.download

import com.meta.box.assist.data.model.MetaAppInfoEntity

class InstallStatusDispatch(
    val entity: MetaAppInfoEntity
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        (p1 as GameDownloaderInteractor.DownloadCallback).onDelete(entity, 2)
    }
}
