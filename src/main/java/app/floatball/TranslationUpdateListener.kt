/*
 * Writes each frame's animated value to the layout's translationY, parsing its string form into a
 * float.
 */
package app.floatball

import android.animation.ValueAnimator
import android.widget.LinearLayout

class TranslationUpdateListener(private val layout: LinearLayout) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val translation = animation.animatedValue.toString().toFloat()
        layout.translationY = translation
    }
}
