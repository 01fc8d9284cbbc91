/*
 * A LinearLayout that reports orientation changes to an optional listener and tracks the on-screen
 * visible bounds of its tv_move child. moveRect is one Rect instance, created lazily from the
 * first bounds read. After every layout pass, the current bounds are copied into that same
 * instance, so a caller holding moveRect sees the updated values. Touch dispatch then continues to
 * the normal LinearLayout handling.
 */
package com.meta.pandora.function.event.preview

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import app.net.Logger
import com.meta.box.assist.R

class PreviewLayout(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs, 0) {

    private var configurationListener: ((isLandscape: Boolean) -> Unit)? = null
    var onConfigurationChanged: ((isLandscape: Boolean) -> Unit)?
        get() = configurationListener
        set(value) {
            configurationListener = value
        }

    /**
     * The lazy value is the first Rect computed; later updates mutate it in place instead of
     * replacing it.
     */
    private val moveRectLazy: Lazy<Rect> = lazy { currMoveRect }
    val moveRect: Rect
        get() = moveRectLazy.value

    internal val currMoveRect: Rect
        get() {
            // Throws if this layout has no view with id tv_move.
            val view: View = findViewById<View>(R.id.tv_move)!!
            val resultRect = Rect()
            view.getGlobalVisibleRect(resultRect)
            return resultRect
        }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        configurationListener?.invoke(isLandscape)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // On the first layout, moveRect initializes from one fresh Rect and is then set from a
        // second one.
        moveRect.set(currMoveRect)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        moveRect.contains(ev.x.toInt(), ev.y.toInt())
        // Looks up the preview logger
        Logger.tag("EventPreview")
        return super.dispatchTouchEvent(ev)
    }
}
