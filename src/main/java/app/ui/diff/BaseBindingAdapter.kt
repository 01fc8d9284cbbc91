/*
 * Base BaseQuickAdapter whose holders carry a view binding. Subclasses inflate a binding in
 * createBinding, and the default holder creation stores that binding on the holder.
 */
package app.ui.diff

import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.chad.library.adapter.base.BaseQuickAdapter

abstract class BaseBindingAdapter<T, VB : ViewBinding> :
    BaseQuickAdapter<T, BindingViewHolder<VB>> {

    constructor(layoutResId: Int) : super(0, null)

    final override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder<VB> {
        val binding = createBinding(parent)
        return BindingViewHolder<VB>(binding.root).apply {
            // The cast is unchecked, so createBinding must return an instance of VB or later uses
            // of the binding fail.
            this.binding = binding as VB
        }
    }

    abstract fun createBinding(parent: ViewGroup): ViewBinding

    final override fun createBaseViewHolder(view: View): BindingViewHolder<VB> {
        return BindingViewHolder<VB>(view)
    }


    final override fun onViewAttachedToWindow(holder: BindingViewHolder<VB>) {
        super.onViewAttachedToWindow(holder)
        val position = holder.adapterPosition
        // adapterPosition is -1 when the holder has no adapter position, so nothing further runs.
        if (position < 0) return
        data.getOrNull(position)
    }
}
