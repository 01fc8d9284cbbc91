/*
 * View holder that carries a typed binding, which must be assigned before it is read.
 */
package app.ui.diff

import android.view.View
import androidx.viewbinding.ViewBinding
import com.chad.library.adapter.base.viewholder.BaseViewHolder

open class BindingViewHolder<VB : ViewBinding>(view: View) : BaseViewHolder(view) {
    lateinit var binding: VB
}
