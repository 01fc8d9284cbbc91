package toast

import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast

/** The context a toast's view runs in (set on API 25, where a stale window token makes the toast throw). */
class ToastContextWrapper(base: Context, val toast: Toast) : ContextWrapper(base)
