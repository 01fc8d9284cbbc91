/*
 * Checks ThrottleClickListener as a BaseQuickAdapter item-click handler on Robolectric's system
 * clock. Only simulated time is advanced, so the test runs with no real waiting.
 */
package com.meta.box.assist.util.extension

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ThrottleClickListenerTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    /** A second tap within 600 ms is dropped; one after that passes again. */
    @Test
    fun quickDoubleTapPassesOnce() {
        val positions = mutableListOf<Int>()
        // Taps happen at 0, 200 and 800 ms. The 200 ms tap falls within 600 ms of the first and is
        // dropped. The 800 ms tap is at least 600 ms after both earlier ones, so positions 1 and 3
        // reach the callback.
        val listener = ThrottleClickListener(delayMillis = 600, callback = { _, _, position -> positions += position })
        val adapter = object : BaseQuickAdapter<String, BaseViewHolder>(0) {
            override fun convert(holder: BaseViewHolder, item: String) {}
        }
        val view = View(RuntimeEnvironment.getApplication())
        // The listener is called directly as a function with adapter, view and position, bypassing
        // any real click.
        listener(adapter, view, 1)
        ShadowSystemClock.advanceBy(Duration.ofMillis(200))
        listener(adapter, view, 2)
        ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        listener(adapter, view, 3)
        assertEquals(listOf(1, 3), positions)
    }
}
