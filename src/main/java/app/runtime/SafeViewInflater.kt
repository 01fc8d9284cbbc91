package app.runtime

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

/** Inflater factory that creates framework and named views, answering null (default inflation) when one fails. */
class SafeViewInflater : LayoutInflater.Factory {
    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? =
        runCatching {
            LayoutInflater.from(context).createView(name, if (name.contains('.')) null else "android.widget.", attrs)
        }.getOrNull()
}
