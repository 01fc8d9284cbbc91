/*
 * Detaches the floating notice view from its current parent and removes the layout from the
 * activity's window, logging any thrown error instead of propagating it.
 */
package activity

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.meta.box.assist.ui.floatingball.FloatNoticeView
import app.net.Logger

class DetachViewAction(
    private val lifecycle: IntermodalLifecycle,
    private val noticeView: FloatNoticeView,
    private val activity: Activity,
    private val layout: RelativeLayout
) : (Boolean) -> Unit {

    override fun invoke(stop: Boolean) {
        try {
            if (noticeView.parent != null) (noticeView.parent as ViewGroup).removeView(noticeView)
            // The attachment check avoids asking the window manager to remove a layout it is not
            // holding.
            if (layout.isAttachedToWindow) activity.windowManager.removeViewImmediate(layout)
        } catch (e: Throwable) {
            Logger.error(e.toString())
        }
    }
}
