/*
 * Pairs a FrameLayout root with its ImageView child; getRoot returns the root typed as
 * FrameLayout.
 */
package com.meta.box.assist.databinding

import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewbinding.ViewBinding

/** View binding of layout floating_ball_health_game. */
class FloatingBallHealthGameBinding(private val rootView: FrameLayout, val iv: ImageView) : ViewBinding {
    override fun getRoot(): FrameLayout = rootView
}
