/*
 * Click listener that passes each clicked view to the supplied action, for every kind value.
 */
package app.ui.click

import android.view.View

internal class ClickDispatcher(
    private val kind: Int,
    private val action: (View) -> Unit,
) : View.OnClickListener {
    override fun onClick(p: View) {
        when (kind) {
            0 -> action(p)
            else -> action(p)
        }
    }
}
