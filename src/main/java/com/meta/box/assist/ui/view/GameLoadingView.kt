/*
 * Draws a rounded translucent veil over the part of its area not yet loaded; each progress
 * assignment triggers a redraw.
 */
package com.meta.box.assist.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.meta.box.assist.R

/** Veil over a game icon that covers the part not yet loaded: progress 0..maxProgress. */
class GameLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius: Float
    private val maxProgress: Int
    private val rect = RectF()

    var progress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.GameLoadingView)
        paint.color = a.getColor(R.styleable.GameLoadingView_backgroundColor, 0x99000000.toInt())
        radius = a.getDimension(R.styleable.GameLoadingView_radius, 16 * resources.displayMetrics.density)
        // Defaults to 1, so without the attribute progress is read as a fraction from 0 to 1.
        maxProgress = a.getInt(R.styleable.GameLoadingView_maxProgress, 1)
        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        // Example: progress 30 with maxProgress 100 gives 0.3, so the veil spans from 30% of the
        // height to the bottom, covering the lower 70%; at 1 or more nothing is drawn.
        val done = (progress / maxProgress).coerceIn(0f, 1f)
        if (done >= 1f) return
        rect.set(0f, height * done, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
    }
}
