/*
 * Inflates dialog_fragment_simple and holds direct references to its title, content, two buttons
 * and state image, so callers skip repeated view lookups.
 */
package com.meta.box.assist.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.meta.box.assist.R

/** View binding of layout dialog_fragment_simple. */
class DialogFragmentSimpleBinding(
    private val rootView: View,
    val title: TextView,
    val content: TextView,
    val btnLeft: TextView,
    val btnRight: TextView,
    val ivState: ImageView
) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogFragmentSimpleBinding {
            // Inflated with attachToParent false so the root comes back alone; it is added to the
            // parent by hand below only when asked.
            val root = inflater.inflate(R.layout.dialog_fragment_simple, parent, false)
            if (attachToParent) parent?.addView(root)
            // requireViewById throws if an id is missing from the layout, so a mismatch fails at
            // inflation rather than on first use.
            return DialogFragmentSimpleBinding(
                root, root.requireViewById(R.id.title), root.requireViewById(R.id.content),
                root.requireViewById(R.id.btnLeft), root.requireViewById(R.id.btnRight), root.requireViewById(R.id.ivState)
            )
        }
    }
}
