package com.meta.box.assist.util.extension

import android.os.SystemClock
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter

/**
 * An adapter item click that passes on only when delayMillis have gone by since the last one passed.
 */
class ThrottleClickListener(
    private val delayMillis: Long,
    private val callback: (BaseQuickAdapter<*, *>, View, Int) -> Unit
) : (BaseQuickAdapter<*, *>, View, Int) -> Unit {
    private var lastClickTime: Long? = null

    override fun invoke(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val now = SystemClock.elapsedRealtime()
        val last = lastClickTime
        if (last != null && now - last < delayMillis) return
        lastClickTime = now
        callback(adapter, view, position)
    }
}
