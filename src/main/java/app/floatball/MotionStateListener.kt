/*
 * When the ball finishes a transition, it is narrowed on the collapsed start state and widened
 * otherwise. Reaching the expanded end state clears collapseHandler and schedules a return to
 * start after 3 s, replacing any earlier schedule.
 */
package app.floatball

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.motion.widget.TransitionAdapter
import com.meta.box.assist.R

internal class MotionStateListener(
    private val owner: GameFloatManager
) : TransitionAdapter() {
    override fun onTransitionCompleted(layout: MotionLayout, stateId: Int) {
        owner.setBallWidth(stateId == R.id.floating_ball_start)
        if (stateId == R.id.floating_ball_end) {
            owner.collapseHandler.removeCallbacksAndMessages(null)
            owner.collapseHandler.postDelayed({
                owner.binding.motionLayout.transitionToState(R.id.floating_ball_start)
            }, 3000)
        }
    }
}
