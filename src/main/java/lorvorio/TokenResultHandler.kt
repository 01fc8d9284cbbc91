/*
 * Receives the game-token result and broadcasts the login response, casting result.data to a
 * nullable String, which throws ClassCastException if data holds another type.
 */
package lorvorio

import android.content.Context
import com.meta.box.assist.data.base.DataResult
import timber.log.Timber

class TokenResultHandler(private val sessionBroadcaster: SessionBroadcaster, private val context: Context?):
    Function1<DataResult<*>, Unit> {
    override fun invoke(result: DataResult<*>) {
        Timber.d("token模式")
        SessionBroadcaster.broadcastLogin(
            context,
            LorvoRio.loginRespAction,
            result.data as String?
        )
    }
}
