/*
 * Hides the layout with INVISIBLE, which keeps its space, once the animation ends, then calls
 * endCallback. The layout must be non-null by then.
 */
package app.floatball

import android.animation.Animator
import android.view.View
import android.widget.LinearLayout

class HideAnimatorListener(
    private val layout: LinearLayout?,
    private val endCallback: () -> Unit
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        layout!!.visibility = View.INVISIBLE
        endCallback.invoke()
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
