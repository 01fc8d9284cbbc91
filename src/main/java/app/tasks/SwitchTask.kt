/*
 * Packs one deferred action into a Runnable: the constructor stores two untyped operands plus an
 * integer kind, and run() casts the operands to the types that kind expects and performs the
 * matching action. Callers must pair each kind with operands of those exact types, or run() fails
 * with a ClassCastException.
 */
package app.tasks

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import androidx.room.InvalidationTracker
import app.observer.ObserverRegistry
import app.floatball.HideAnimatorListener
import app.floatball.TranslationUpdateListener
import app.util2.ToastUtils
import java.lang.reflect.Method
import plugin.InitAnnotationLoader

class SwitchTask constructor(@JvmField val first: Any?, @JvmField val kind: Int, @JvmField val second: Any?) : Runnable {

    /**
     * Convenience form for kind 5 that swaps the argument order, so the lock ends up in first and
     * the runnable in second.
     */
    constructor(
        runnable: Runnable,
        lock: () -> Unit,
    ) : this(lock, 5, runnable)

    override fun run() {
        when (kind) {
            0 -> {
                val lock = first as () -> Unit
                val runnable = second as Runnable
                try {
                    runnable.run()
                } finally {
                    lock()
                }
            }
            1 -> {
                val callback = first as ResourcesCompat.FontCallback
                val typeface = second as Typeface
                callback.onFontRetrieved(typeface)
            }
            3 -> {
                val name = first as String
                val violation = second as RuntimeException
                Log.e(
                    "FragmentStrictMode",
                    "Policy violation with PENALTY_DEATH in $name",
                    violation
                )
                // Rethrowing after logging lets the violation escape to whichever thread runs this
                // task, so the penalty takes effect.
                throw violation
            }
            4 -> {
                val invalidationTracker = first as InvalidationTracker
                val tables = second as Array<String>
                // The tracker is given a copy, spread as varargs, rather than the caller's array.
                val tableIds = tables.copyOf()
                invalidationTracker.notifyObserversByTableNames(*tableIds)
            }
            5 -> {
                val lock = first as () -> Unit
                val runnable = second as Runnable
                try {
                    runnable.run()
                } finally {
                    lock()
                }
            }
            6 -> {
                val view = first as LinearLayout
                val action = second as Function0<Unit>
                val startTranslationY = -view.height.toFloat()
                view.visibility = LinearLayout.VISIBLE
                view.translationY = startTranslationY
                // The 13 values are spaced evenly over 4000 ms, about 333 ms apart. With a height
                // of 100 the view slides from -100 to 0 in the first 333 ms, rests at 0 for about
                // 3333 ms, then slides back to -100 in the last 333 ms.
                ValueAnimator.ofFloat(startTranslationY, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, startTranslationY)
                    .setDuration(4000).apply {
                        addUpdateListener(TranslationUpdateListener(view))
                        addListener(HideAnimatorListener(view, action))
                    }.start()
            }
            7 -> {
                val context = first as Context
                val message = second as String
                ToastUtils.showToast(context, message)
            }
            8 -> {
                val executor = first as ObserverRegistry<Any?>
                val block = second as (Any?) -> Unit
                executor.dispatch(block)
            }
            else -> {
                val loader = first as InitAnnotationLoader
                val method = second as Method
                InitAnnotationLoader.invokeMethod(loader, method)
            }
        }
    }

}
