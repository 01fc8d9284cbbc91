/*
 * Binds each played game's name, local icon and load progress. A click goes to itemClickListener,
 * which is read on every click, so it can be replaced at any time. A payload update rebinds only
 * the progress bar from the last payload that is a Float.
 */
package adapter

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResultCallback
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.meta.box.assist.R
import com.meta.box.assist.data.model.MyGameInfoEntity
import com.meta.box.assist.ui.view.GameLoadingView

/** Recently played games (adapter_played) with their load progress; a Float payload rebinds only the progress. */
class MyPlayedAdapter : BaseQuickAdapter<MyGameInfoEntity, BaseViewHolder>(R.layout.adapter_played) {

    val items: MutableList<MyGameInfoEntity> get() = data
    var itemClickListener: ((BaseQuickAdapter<*, *>, View, Int) -> Unit)? = null
    var sdcardCallback: ActivityResultCallback<Uri?>? = null

    init {
        setOnItemClickListener { adapter, view, position -> itemClickListener?.invoke(adapter, view, position) }
    }

    override fun convert(holder: BaseViewHolder, item: MyGameInfoEntity) {
        holder.setText(R.id.tv_game_name, item.name)
        // Only file: icons are loaded here, from the uri's path; any other icon leaves the image
        // view untouched.
        item.iconUrl?.takeIf { it.startsWith("file:") }?.let {
            holder.getView<ImageView>(R.id.iv).setImageDrawable(Drawable.createFromPath(Uri.parse(it).path))
        }
        holder.getView<GameLoadingView>(R.id.loading).progress = item.loadPercent
    }

    /**
     * When the last payload is not a Float, nothing changes, so a caller must pass the new percent
     * as the last payload.
     */
    override fun convert(holder: BaseViewHolder, item: MyGameInfoEntity, payloads: List<Any>) {
        (payloads.lastOrNull() as? Float)?.let { holder.getView<GameLoadingView>(R.id.loading).progress = it }
    }
}
