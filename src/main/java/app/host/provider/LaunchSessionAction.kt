package app.host.provider

import android.app.Application

/**
 * On a change of the host's real-name uri, asks the host again and hands the result on.
 */
class LaunchSessionAction(
    private val gameId: Long,
    private val application: Application,
    private val gamePackage: String,
    private val callback: (Triple<Int, String, Long>) -> Unit
) : () -> Unit {
    override fun invoke() {
        callback(HostDataProvider.checkGameRealNameDialog(application, gamePackage, gameId, false))
    }
}
