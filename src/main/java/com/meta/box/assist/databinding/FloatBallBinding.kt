/*
 * Pairs an inflated floating_ball_layout root with its motionLayout child, so callers get both
 * from one inflate call.
 */
package com.meta.box.assist.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.viewbinding.ViewBinding
import com.meta.box.assist.R

/** View binding of layout floating_ball_layout. */
class FloatBallBinding(private val rootView: View, val motionLayout: MotionLayout) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FloatBallBinding {
            // No parent is given, so the caller attaches the root itself.
            val root = inflater.inflate(R.layout.floating_ball_layout, null, false)
            return FloatBallBinding(root, root.requireViewById(R.id.motionLayout))
        }
    }
}
