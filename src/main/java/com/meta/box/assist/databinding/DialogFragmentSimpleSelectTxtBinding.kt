/*
 * Inflates dialog_fragment_simple_select_txt and holds its title, list, bottom button area and two
 * buttons, so callers skip view lookups.
 */
package com.meta.box.assist.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.meta.box.assist.R

/** View binding of layout dialog_fragment_simple_select_txt. */
class DialogFragmentSimpleSelectTxtBinding(
    private val rootView: View,
    val title: TextView,
    val recyclerView: RecyclerView,
    val bottomBtn: View,
    val btnLeft: TextView,
    val btnRight: TextView
) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogFragmentSimpleSelectTxtBinding {
            val root = inflater.inflate(R.layout.dialog_fragment_simple_select_txt, parent, false)
            // When attachToParent is set but parent is null, the root simply stays detached,
            // without an error.
            if (attachToParent) parent?.addView(root)
            // Each requireViewById throws if the layout lacks that id; bottomBtn is typed as a
            // plain View, so only View members are reachable through it.
            return DialogFragmentSimpleSelectTxtBinding(
                root, root.requireViewById(R.id.title), root.requireViewById(R.id.recyclerView),
                root.requireViewById(R.id.bottom_btn), root.requireViewById(R.id.btnLeft), root.requireViewById(R.id.btnRight)
            )
        }
    }
}
