package app.floatball

import com.meta.box.floatball.QuitGameFloatView

/** Windows of this class (the 1 px quit marker) never count as covering the float ball. */
object IgnoredViewClass {
    val ignoredViewClass: Class<*> = QuitGameFloatView::class.java
}
