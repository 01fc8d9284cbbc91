package app.host.provider

import android.content.Context
import android.net.Uri
import com.meta.box.assist.library.model.CursorResult

/**
 * On a change of the uri, reads it again and hands its int answer (argInt) on when the host succeeded.
 */
class OpenUriAction(
    private val context: Context,
    private val uri: Uri,
    private val callback: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        val result = CursorResult.fromCursor(HostDataProvider.queryCursor(context, uri))
        if (result.isSucceed()) callback(result.argInt)
    }
}
