package app.tasks

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.widget.LinearLayout
import app.blocks.BlockExecutor
import app.floatball.HideAnimatorListener
import app.floatball.TranslationUpdateListener
import app.util2.ToastUtils
import app.tasks.y_2
import java.lang.reflect.Method
import plugin.InitAnnotationLoader

class SwitchTask constructor(@JvmField val first: Any?, @JvmField val kind: Int, @JvmField val second: Any?) : Runnable {

    constructor(
        runnable: Runnable,
        lock: x0.x_2,
    ) : this(lock, 5, runnable)

    override fun run() {
        when (kind) {
            0 -> {
                val lock = first as y_2.a_2
                val runnable = second as Runnable
                try {
                    runnable.run()
                } finally {
                    lock.a()
                }
            }
            1 -> {
                val callback = first as x.f_2.e_2
                val typeface = second as Typeface
                callback.d(typeface)
            }
            3 -> {
                val name = first as String
                val violation = second as r0.c_2
                Log.e(
                    "FragmentStrictMode",
                    "Policy violation with PENALTY_DEATH in $name",
                    violation
                )
                throw violation
            }
            4 -> {
                val tracker = first as x0.m
                val tables = second as Array<String>
                val invalidationTracker = tracker.b
                val tableIds = tables.copyOf()
                synchronized(invalidationTracker.j) {
                    for (entry in invalidationTracker.j) {
                        if (entry.key !is x0.`m$a`) {
                            entry.value.b(tableIds)
                        }
                    }
                }
            }
            5 -> {
                val lock = first as x0.x_2
                val runnable = second as Runnable
                try {
                    runnable.run()
                } finally {
                    lock.a()
                }
            }
            6 -> {
                val view = first as LinearLayout
                val action = second as Function0<Unit>
                val startTranslationY = -view.height.toFloat()
                view.visibility = LinearLayout.VISIBLE
                view.translationY = startTranslationY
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
                val executor = first as BlockExecutor
                val block = second as Function1<*, *>
                executor.observe(block)
            }
            else -> {
                val loader = first as InitAnnotationLoader
                val method = second as Method
                InitAnnotationLoader.invokeMethodStatic(loader, method)
            }
        }
    }

}
