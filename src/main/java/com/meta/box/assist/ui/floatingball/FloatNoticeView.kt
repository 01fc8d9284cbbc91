/*
 * Inflates the ad-free notice into itself and keeps its count text, which setCount fills from
 * string resources.
 */
package com.meta.box.assist.ui.floatingball

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.meta.box.assist.R

/** Ad-free notice (view_ad_free_float_notice_layout): the remaining ad-free count, or unlimited below 0. */
class FloatNoticeView(context: Context) : FrameLayout(context) {

    val noticeLayout: LinearLayout
    private val tvCount: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_ad_free_float_notice_layout, this, true)
        noticeLayout = requireViewById(R.id.float_notice_root_layout)
        tvCount = requireViewById(R.id.tv_notification_count)
    }

    fun setCount(count: Int) {
        // A negative count such as -1 shows the unlimited text; 0 and above are formatted into
        // ad_free_count.
        tvCount.text = if (count < 0) context.getString(R.string.ad_free_unlimited)
        else context.getString(R.string.ad_free_count, count)
    }
}
