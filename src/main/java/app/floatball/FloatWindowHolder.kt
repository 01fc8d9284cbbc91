/*
 * Supplies the overlay views and builds their window parameters. Size and y come from overridable
 * hooks, while gravity is fixed to the top-left corner with x at 0. The window type is in the
 * application range and the cutout mode is copied from the activity, so the overlay lays out like
 * the activity's own window around a notch.
 */
package app.floatball

import android.app.Activity
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager.LayoutParams

internal abstract class FloatWindowHolder {

    /**
     * refreshViews and the drag code walk this list in order.
     */
    val views = ArrayList<View>()

    fun createParams(index: Int, activity: Activity): FloatLayoutParams {
        return FloatLayoutParams().apply {
            width = getWidth()
            height = getHeight()
            // Not focusable, so keys stay with the activity. Not touch-modal, so touches beyond
            // the view reach the windows behind. Watching outside touches delivers the
            // ACTION_OUTSIDE that GameFloatManager handles.
            flags = LayoutParams.FLAG_NOT_FOCUSABLE or
                    LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    LayoutParams.FLAG_LAYOUT_INSET_DECOR or
                    LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                    LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            type = LayoutParams.LAST_APPLICATION_WINDOW

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                layoutInDisplayCutoutMode =
                    activity.window.attributes.layoutInDisplayCutoutMode
            }

            gravity = Gravity.TOP or Gravity.LEFT
            format = PixelFormat.RGBA_8888
            x = 0
            y = getYOffset()
        }
    }

    abstract fun createView(): View

    abstract fun prepare()

    open fun getWidth(): Int {
        return LayoutParams.WRAP_CONTENT
    }

    open fun getHeight(): Int {
        return LayoutParams.WRAP_CONTENT
    }

    open fun getYOffset(): Int {
        return 0
    }

    /**
     * A distinct subclass lets code tell these params apart with an `is` check, as the drag
     * handler does.
     */
    class FloatLayoutParams : LayoutParams()
}
