/*
 * A LinearLayout that, when built from code or inflated from XML through the overloaded
 * constructors, adds one empty View as its only child and shows nothing else.
 */
package com.meta.box.floatball

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.Keep

@Keep
class QuitGameFloatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        initView(context)
    }

    @SuppressLint("InflateParams")
    private fun initView(context: Context) {
        addView(View(context))
    }

}
