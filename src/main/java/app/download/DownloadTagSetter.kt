/*
 * Attaches the app entity as the tag of a download task builder, so the task carries it.
 */
package app.download

import com.meta.box.assist.data.model.MetaAppInfoEntity
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTaskBuilder

internal class DownloadTagSetter(private val entity: MetaAppInfoEntity) :
    Function1<IDownloadTaskBuilder, Unit> {
    override fun invoke(builder: IDownloadTaskBuilder) {
        builder.setTag(entity)
    }
}
