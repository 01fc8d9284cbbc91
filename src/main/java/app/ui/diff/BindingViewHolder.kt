package app.ui.diff

import androidx.viewbinding.ViewBinding
import com.chad.library.adapter.base.viewholder.BaseViewHolder

open class BindingViewHolder<VB : ViewBinding> protected constructor() : BaseViewHolder(null) {
    /**
     * Must be assigned before the first read, otherwise lateinit access throws.
     */
    lateinit var binding: VB
}
