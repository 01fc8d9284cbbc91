/*
 * Shows a short toast for a non-empty message through SafeToast on the main thread, calling it
 * inline there and otherwise posting it through one shared main-looper Handler.
 */
package app.util2

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import toast.SafeToast
import toast.ToastContextWrapper

object ToastUtils {


    val mainHandler: Handler = Handler(Looper.getMainLooper())

    fun showToast(context: Context, message: String?) {
        if (message.isNullOrEmpty()) return
        val action = action@{
            val toast = Toast.makeText(
                context,
                message, Toast.LENGTH_SHORT
            )
            val tvToast = toast.view
            val wrapper = ToastContextWrapper(context, toast)
            // On API 25 only, reflection swaps the toast view's private mContext for a
            // ToastContextWrapper; if the reflection fails, the error is printed and the toast is
            // still shown.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                try {
                    @SuppressLint("DiscouragedPrivateApi, PrivateApi") val mContext =
                        View::class.java.getDeclaredField("mContext")
                    mContext.isAccessible = true
                    mContext[tvToast] = wrapper
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            SafeToast(context, toast).show()
        }
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            action()
        } else {
            // Wrapped as a PUB ActionTask, which calls the action directly when the Handler runs
            // it.
            mainHandler.post(ActionTask(ActionTask.PUB, action))
        }

    }

}
