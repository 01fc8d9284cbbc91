/*
 * Holds a state flow of a config string and refreshes it by querying a content URI on the IO
 * dispatcher. Both the flow and its main-thread scope are created lazily on first use.
 */
package app.host.provider

import android.content.Context
import android.net.Uri
import com.meta.box.assist.library.model.CursorResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TTaiBinding(flags: Int) {

	val configPath: String = ""
	private val scope by lazy(LazyValueSupplier)
	val resultState by lazy(BindingLazyValue(this))
	val isObserving = AtomicBoolean(false)

	fun computeValue(context: Context, uri: Uri, defaultValue: String) {
		scope.launch {
			val cursorResult = withContext(Dispatchers.IO) {
				CursorResult.fromCursor(
					HostDataProvider.queryCursor(context, uri)
				)
			}
			val data = cursorResult.data
			// A failed or blank result falls back to defaultValue, so a blank string from the
			// provider never reaches the flow.
			resultState.value = if (cursorResult.isSucceed() && !data.isNullOrBlank()) {
				(data)
			} else (defaultValue)
		}
	}
}
