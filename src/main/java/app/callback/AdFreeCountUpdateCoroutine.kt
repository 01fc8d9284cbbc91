package app.callback

import android.os.Bundle
import assist.MainProcessHub

/**
 * Passes the ad-free count update a game reported on to the game's own processes, through the
 * OtherProcessInterface each registered with the main process.
 */
class AdFreeCountUpdateCoroutine(
    private val packageName: String,
    private val method: String?,
    private val flag: Int,
    private val arg: String?,
    private val extras: Bundle?,
) {
    fun invoke() {
        MainProcessHub.CallBackBinder.callbacksOf(packageName).forEach {
            runCatching { it.call(method.orEmpty(), flag, arg, extras) }
        }
    }
}
