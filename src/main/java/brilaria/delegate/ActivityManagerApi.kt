package brilaria.delegate

import android.content.Intent

/** The engine's activity manager, served by MetaDelegates.activityDelegateProvider. */
interface ActivityManagerApi {
    fun startActivity(intent: Intent?, userId: Int): Int
    fun killAllApps()
}
