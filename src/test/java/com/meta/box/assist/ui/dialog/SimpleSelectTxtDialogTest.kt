/*
 * Shows SimpleSelectTxtDialogFragment over a bare AppCompatActivity and checks two behaviours.
 * First, a tapped row is returned through the fragment-result API with RESULT_CONFIRM and that
 * row's text. Second, with isBackPressedDismiss false, a Back press is consumed without closing
 * the dialog. The arguments carry the choices as a String array under "selectItems" and the
 * current choice under "selectTxt".
 */
package com.meta.box.assist.ui.dialog

import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.meta.box.assist.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SimpleSelectTxtDialogTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    private fun show(args: Bundle): Pair<AppCompatActivity, SimpleSelectTxtDialogFragment> {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before create() so the activity's and dialog's views inflate with the
        // app's attributes.
        controller.get().setTheme(R.style.Theme_Assist)
        val activity = controller.create().start().resume().get()
        val dialog = SimpleSelectTxtDialogFragment().apply { arguments = args }
        dialog.show(activity.supportFragmentManager, "select")
        // Idling the looper lets the pending show transaction run, so the dialog's binding exists
        // on return.
        ShadowLooper.idleMainLooper()
        return activity to dialog
    }

    /** Picking a row closes the dialog and hands the picked text back with the confirm code. */
    @Test
    fun pickingARowReturnsItWithConfirm() {
        val (activity, dialog) = show(bundleOf("selectItems" to arrayOf("Online", "Pre", "Dev"), "selectTxt" to "Online"))
        var result: Bundle? = null
        activity.supportFragmentManager.setFragmentResultListener(SimpleSelectTxtDialogFragment.REQUEST_KEY_RESULT, activity) { _, b -> result = b }
        val list = dialog.binding.recyclerView
        // Measure and layout make the list bind its three rows, and position 1 is "Pre".
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        assertEquals(3, list.adapter!!.itemCount)
        (list.findViewHolderForAdapterPosition(1) as RecyclerView.ViewHolder).itemView.performClick()
        ShadowLooper.idleMainLooper()
        // The result arrives under REQUEST_KEY_RESULT, with the confirm code and the picked text
        // as separate keys.
        assertEquals(SimpleSelectTxtDialogFragment.RESULT_CONFIRM, result!!.getInt(SimpleSelectTxtDialogFragment.RESULT_KEY))
        assertEquals("Pre", result!!.getString(SimpleSelectTxtDialogFragment.RESULT_SELECT_TXT))
    }

    /** A dialog that may not be cancelled swallows the first Back press; the binding is gone with the view. */
    @Test
    fun backIsSwallowedWhenNotCancellableAndBindingDiesWithTheView() {
        val (_, dialog) = show(bundleOf("selectItems" to arrayOf("a"), "selectTxt" to "a", "isBackPressedDismiss" to false))
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // dispatchKeyEvent returns true, which means Back was handled. The dialog is still showing
        // afterwards.
        assertTrue(dialog.dialog!!.dispatchKeyEvent(back))
        ShadowLooper.idleMainLooper()
        assertTrue(dialog.dialog!!.isShowing)
        val binding = dialog.binding
        dialog.dismiss()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isAdded)
        // After dismiss, bindingOwner throws and the kept binding's root is no longer attached to
        // a window.
        assertTrue(runCatching { dialog.bindingOwner }.isFailure)
        assertFalse(binding.root.isAttachedToWindow)
    }
}
