/*
 * Attaches one 1×1 px QuitGameFloatView to each foreground activity through the base class's
 * refresh flow. It keeps y at 0 and skips no activity.
 */
package app.floatball

import android.app.Application
import android.view.View
import com.meta.box.floatball.QuitGameFloatView

internal class QuitFloatManager(
    private val app: Application
) : ActivityFloatManager() {

    private val holder = object : FloatWindowHolder() {
        override fun createView(): View {
            return QuitGameFloatView(app)
        }

        override fun prepare() {

        }

        override fun getWidth(): Int {
            return 1
        }

        override fun getHeight(): Int {
            return 1
        }
    }

    override fun getHolder(): FloatWindowHolder {
        return holder
    }
}
