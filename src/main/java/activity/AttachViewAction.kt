/*
 * Adds the notice view to the container when invoked, but only if it has no parent yet.
 */
package activity

import android.view.ViewGroup
import com.meta.box.assist.ui.floatingball.FloatNoticeView

class AttachViewAction(private val noticeView: FloatNoticeView, private val container: ViewGroup) :
    () -> Unit {

    override fun invoke() {
        if (noticeView.parent == null) container.addView(noticeView)
    }
}
