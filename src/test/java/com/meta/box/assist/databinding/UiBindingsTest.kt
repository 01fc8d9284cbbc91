/*
 * Inflates the assist app's layouts under Theme_Assist and checks the generated view bindings. The
 * developer screen's title bar takes a title and calls its back listener from the back button. The
 * dialog and floating-ball layouts keep their view ids and default text, and FloatNoticeView shows
 * the count it is given.
 */
package com.meta.box.assist.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.meta.box.assist.R
import com.meta.box.assist.ui.floatingball.FloatNoticeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiBindingsTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Assist)
    private val inflater = LayoutInflater.from(context)

    @Test
    fun developerEnvLayoutBindsItsViewsAndBackRuns() {
        val binding = FragmentDeveloperEnvBinding.bind(inflater.inflate(R.layout.fragment_developer_env, null, false))
        var backs = 0
        binding.titleBar.setTitle("32助手开发者选项")
        binding.titleBar.setOnBackClickedListener { backs++ }
        // Clicking the inner ib_back view must reach the listener set on the title bar, and reach
        // it exactly once.
        binding.titleBar.requireViewById<View>(R.id.ib_back).performClick()
        assertEquals(1, backs)
        assertEquals("32助手开发者选项", binding.titleBar.requireViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(R.id.etDevLock, binding.etDevLock.id)
        assertEquals(R.id.rv_recently_played, binding.rvRecentlyPlayed.id)
    }

    @Test
    fun dialogAndFloatLayoutsInflateWithPinnedIds() {
        assertEquals("确定", DialogFragmentSimpleBinding.inflate(inflater, null, false).btnRight.text.toString())
        assertEquals(R.id.bottom_btn, DialogFragmentSimpleSelectTxtBinding.inflate(inflater, null, false).bottomBtn.id)
        assertEquals(R.id.motionLayout, FloatBallBinding.inflate(inflater).motionLayout.id)
        val notice = FloatNoticeView(context)
        notice.setCount(3)
        // Only containment is checked, so the count text may carry other characters around the 3.
        assertTrue(notice.requireViewById<TextView>(R.id.tv_notification_count).text.contains("3"))
    }
}
