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
    private var lastClickTime = 0L

    override fun invoke(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < delayMillis) return
        lastClickTime = now
        callback(adapter, view, position)
    }
}
