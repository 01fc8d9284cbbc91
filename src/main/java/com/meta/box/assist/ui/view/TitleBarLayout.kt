/*
 * Inflates the title bar layout into itself and configures it once from XML attributes: title
 * text, divider visibility and colour, right icon visibility and image. Afterwards only the title
 * and the back click can be changed through its methods.
 */
package com.meta.box.assist.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.meta.box.assist.R

/** Title bar of layout view_title_bar: back button, centred title, optional right icon and divider. */
class TitleBarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs) {

    private val tvTitle: TextView
    private val ibBack: ImageButton

    init {
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this, true)
        tvTitle = requireViewById(R.id.tv_title)
        ibBack = requireViewById(R.id.ib_back)
        val a = context.obtainStyledAttributes(attrs, R.styleable.TitleBarLayout)
        tvTitle.text = a.getString(R.styleable.TitleBarLayout_title)
        val divider = requireViewById<View>(R.id.view_title_divider)
        // The divider shows unless isDividerVisible is false; GONE removes it from layout instead
        // of leaving a gap.
        divider.visibility = if (a.getBoolean(R.styleable.TitleBarLayout_isDividerVisible, true)) VISIBLE else GONE
        // hasValue guards the colour so the layout's own divider background stays when none is
        // given, as the fallback 0 is transparent.
        if (a.hasValue(R.styleable.TitleBarLayout_divider_color)) {
            divider.setBackgroundColor(a.getColor(R.styleable.TitleBarLayout_divider_color, 0))
        }
        val rightIcon = requireViewById<ImageButton>(R.id.ib_right_icon)
        rightIcon.visibility = if (a.getBoolean(R.styleable.TitleBarLayout_isRightIconVisible, false)) VISIBLE else GONE
        // A resource id of 0 means no rightIcon attribute, leaving the icon the layout already
        // has.
        val iconRes = a.getResourceId(R.styleable.TitleBarLayout_rightIcon, 0)
        if (iconRes != 0) rightIcon.setImageResource(iconRes)
        a.recycle()
    }

    fun setTitle(title: String) {
        tvTitle.text = title
    }

    fun setOnBackClickedListener(listener: () -> Unit) {
        ibBack.setOnClickListener { listener() }
    }
}
