/*
 * Implements ActivityManagerApi by wrapping each request in a call object run through
 * GameInstallHelper.blockWaitInitRun, then casting the result.
 */
package brilaria.delegate

import android.content.Intent

class ActivityDelegate : ActivityManagerApi {
    override fun startActivity(intent: Intent?, userId: Int): Int =
        GameInstallHelper.blockWaitInitRun(StartActivityCall(intent, userId)) as Int

    override fun killAllApps() =
        GameInstallHelper.blockWaitInitRun(KillAllAppsCall) as Unit
}
