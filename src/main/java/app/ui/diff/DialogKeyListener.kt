/*
 * Key listener that swallows the back key for non-cancelable dialogs.
 */
package app.ui.diff

import android.content.DialogInterface
import android.view.KeyEvent
import app.ui.diff.BaseBindingDialogFragment.Companion.DEFAULT_VALUE

/**
 * [BaseBindingDialogFragment] 键盘监听事件
 */
class DialogKeyListener(val dialog: BaseBindingDialogFragment, val cancelable: Boolean) :
    DialogInterface.OnKeyListener {

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        // Only a first press, with repeat count 0, matches. Returning true consumes it, while
        // repeats and other keys return false and get default handling.
        val keyBack = keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == DEFAULT_VALUE
        if (keyBack && !cancelable) {
            return true
        }
        return false
    }
}
