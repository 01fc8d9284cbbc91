package app.ui.diff

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.databinding.ItemFrameBinding
import p2.e_2

abstract class BaseBindingAdapter<T, VB : ViewBinding> :
    e_2<T, BindingViewHolder<VB>> {

    constructor(layoutResId: Int) : super(0, null)

    final override fun o(parent: RecyclerView, viewType: Int): BindingViewHolder<VB> {
        val binding = createBinding(parent)
        return BindingViewHolder<VB>(binding.root).apply {
            // This is an unchecked cast, so createBinding must return a binding of type VB.
            this.binding = binding as VB
        }
    }

    abstract fun createBinding(parent: RecyclerView): ItemFrameBinding

    final override fun l(view: View): BindingViewHolder<VB> {
        return BindingViewHolder<VB>(view)
    }


    final override fun i(holder: BindingViewHolder<VB>) {
        super.i(holder)
        val position = holder.adapterPosition
        // A negative position means the holder no longer maps to an adapter item.
        if (position < 0) return
        d.getOrNull(position)
    }
}
