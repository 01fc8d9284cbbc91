/*
 * Decides when a game process should ask the host to show a login guide, using status results that
 * arrive either from an observed host URI or from queries on the IO scope. All results go through
 * onLoginGuideResult, which moves to the main thread before storing the status triple, so the
 * flags and pending messages change on one thread. A status-2 result with dialog status NO_TIME
 * arms message 4 for its show time. When that message fires, checkLoginDialogVisible sends event
 * 14 through the assist client and records the activity, and the next activity resume clears that
 * record. Resumes also start a fresh status check.
 */
package activity

import app.net.Logger
import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Process
import api.monitor.MessageDispatcher
import app.host.provider.HostDataProvider
import app.host.provider.LoginGuideResultObserver
import assist.provider.HostAssist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.max

internal class AssistLoginGuideLifecycle(
    private val metaApp: android.app.Application,
) : ActivityLifecycleBase() {
    /**
     * Activity on which event 14 was last sent; it is set only together with loginDialogShowing
     * and is cleared on the next resume.
     */
    private var guideActivity: Activity? = null

    /**
     * True only after a NO_TIME result has armed message 4; every other result clears it.
     */
    private var needLoginDialog = false
    private var loginDialogShowing = false
    /**
     * Time at which the last status-1 result arrived; while checking, it limits repeat queries to
     * one per 10000 ms.
     */
    private var lastCheckTime: Long = 0L

    /**
     * The IO scope is created on its first launch; every query runs here and passes its result
     * back through onLoginGuideResult.
     */
    private val coroutineScopeLazy = lazy { CoroutineScope(Dispatchers.IO) }
    private val coroutineScope by coroutineScopeLazy

    // status (0 idle, 1 checking, 2 result, 3 error), dialog status, time from which the dialog may show
    private var loginGuideResult = Triple(0, "", -1L)
    private val loginGuideStatus: Int
        get() = loginGuideResult.first
    private val dialogStatus: String
        get() = loginGuideResult.second
    // MessageDispatcher kind 1 handles both the deadline (4) and the 5 s cycle check (5).
    private val handlerLazy = lazy { Handler(Looper.getMainLooper(), MessageDispatcher(1, this)) }

    val handler by handlerLazy

    override fun onBeforeApplicationCreated(application: Application) {
        Logger.log("onBeforeApplicationCreated processName:$processName, packageName:$gamePackage")
        // Everything below, including the URI observer and the delayed message, is set up only in
        // the game process.
        if (!isGameProcess()) {
            return
        }
        Logger.log("onBeforeApplicationCreated $gamePackage $gameId")
        // The key is built from this pid, package and game id, and is used both as the observer
        // key and to build the assist URI.
        val key = HostDataProvider.buildGuideLoginUrl(Process.myPid(), gamePackage, gameId)
        HostDataProvider.observeUri(
            metaApp,
            key,
            HostAssist.getAssistUri(key),
            LoginGuideResultObserver(gameId, metaApp, gamePackage) { result: Triple<Int, String, Long> ->
                Logger.log("registerLoginGuideResult callback:$result")
                onLoginGuideResult(result)
            }
        )

        // An initial check runs right away; it launches nothing if no activity is resumed yet.
        checkLoginGuideStatus()
        handler.sendEmptyMessageDelayed(5, 5000)
    }

    override fun onActivityResumed(activity: Activity) {
        Logger.log("LoginGuideLifecycle taskid:" + activity.taskId)
        if (!isGameProcess()) {
            return
        }
        // Both branches clear the record, so any resume after event 14 lets a later NO_TIME
        // deadline send it again.
        if (guideActivity == activity) {
            loginDialogShowing = false
            guideActivity = null
        } else if (guideActivity != null) {
            loginDialogShowing = false
            guideActivity = null
        }
        checkLoginGuideStatus()
    }

    fun checkLoginGuideStatus() {
        Logger.log(
            "checkLoginGuideStatus $loginGuideStatus $dialogStatus, ${System.currentTimeMillis() - lastCheckTime}, hasResumedActivity:${resumedActivity != null} account: ${HostDataProvider.getAccountData().uuid} ${HostDataProvider.getAccountData().isGuest}"
        )
        // Queries need a resumed activity; without one nothing is launched, and the next resume
        // tries again.
        if (resumedActivity == null) return
        if (loginGuideStatus == 3) {
            coroutineScope.launch {
                onLoginGuideResult(
                    HostDataProvider.checkLoginGuideDialog(
                        metaApp,
                        gamePackage,
                        gameId
                    )
                )
            }
        } else if (loginGuideStatus == 0) {
            coroutineScope.launch {
                onLoginGuideResult(
                    HostDataProvider.checkLoginGuideDialog(
                        metaApp,
                        gamePackage,
                        gameId
                    )
                )
            }
        } else if (loginGuideStatus == 1 && System.currentTimeMillis() - lastCheckTime >= 10000) {
            coroutineScope.launch {
                onLoginGuideResult(
                    HostDataProvider.checkLoginGuideDialog(
                        metaApp,
                        gamePackage,
                        gameId
                    )
                )
            }
        } else if (loginGuideStatus == 2 && dialogStatus == "NO" && HostDataProvider.getAccountData().isGuest) {
            coroutineScope.launch {
                onLoginGuideResult(
                    HostDataProvider.checkLoginGuideDialog(
                        metaApp,
                        gamePackage,
                        gameId
                    )
                )
            }
        }
    }

    fun checkLoginDialogVisible() {
        Logger.log(
            "checkLoginDialogVisible needLoginDialog:$needLoginDialog, showingLoginDialog:$loginDialogShowing dialogStatus:$dialogStatus"
        )
        val activity = resumedActivity ?: return
        // Showing requires an armed status-2 result that has not been shown yet and whose show
        // time has passed.
        if (needLoginDialog && !loginDialogShowing && loginGuideStatus == 2) {
            val needShow = dialogStatus == "NO_TIME" && loginGuideResult.third <= System.currentTimeMillis()
            Logger.log(
                "checkLoginDialogVisible dialogStatus:$dialogStatus, needShow:$needShow, delayTime:${
                    loginGuideResult.third - System.currentTimeMillis()
                }"
            )
            if (needShow) {
                // The flag and the activity are set before the event is sent, so a later firing of
                // message 4 does not send it a second time before the next resume.
                loginDialogShowing = true
                guideActivity = activity
                HostAssist.getClient().sendEvent(
                    14,
                    mapOf(
                        "metaapp_assist_pkg_key" to gamePackage,
                        "metaapp_assist_game_id_key" to gameId,
                        "metaapp_assist_pid_key" to Process.myPid()
                    ),
                    activity
                )
            }
        }
    }

    private fun onLoginGuideResult(result: Triple<Int, String, Long>) {
        // Results from the IO scope or from the observer are posted again to the main looper, so
        // all state below changes on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { onLoginGuideResult(result) }
            return
        }
        loginGuideResult = result
        // A status outside 0 to 3 still replaces the stored triple but leaves the flags and
        // messages unchanged.
        when (loginGuideStatus) {
            0 -> {
                Logger.log("STATUS_IDLE")
                needLoginDialog = false
                loginDialogShowing = false
                // Each branch removes any pending message 4 first, so only the deadline of the
                // newest result can fire.
                handler.removeMessages(4)
            }

            3 -> {
                Logger.log("STATUS_ERROR")
                needLoginDialog = false
                loginDialogShowing = false
                handler.removeMessages(4)
            }

            2 -> {
                Logger.log("STATUS_RESULT dialogStatus:$dialogStatus")
                needLoginDialog = false
                loginDialogShowing = false
                handler.removeMessages(4)
                if (dialogStatus == "NO_TIME") {
                    // Example: a show time 30000 ms ahead arms message 4 to fire in 30 s; a show
                    // time already passed gives 0, so it fires at once.
                    val delay = max(0L, loginGuideResult.third - System.currentTimeMillis())
                    Logger.log("DIALOG_NO_TIME delay $delay")
                    needLoginDialog = true
                    handler.sendEmptyMessageDelayed(4, delay)
                }
            }

            1 -> {
                Logger.log("STATUS_CHECKING")
                lastCheckTime = System.currentTimeMillis()
                needLoginDialog = false
                loginDialogShowing = false
                handler.removeMessages(4)
            }
        }
    }

    /**
     * Returns true only for message 4; for any other what it returns false.
     */
    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            4 -> {
                checkLoginDialogVisible()
                return true
            }
        }
        return false
    }
}
