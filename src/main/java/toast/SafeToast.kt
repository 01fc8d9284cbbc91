package toast

import android.content.Context
import android.widget.Toast
import app.net.Logger

/** Shows a toast; a failure while showing it (such as a BadTokenException) is logged instead of thrown. */
class SafeToast(val context: Context, private val toast: Toast) {
    fun show() {
        try {
            toast.show()
        } catch (e: Exception) {
            Logger.e(e)
        }
    }
}
