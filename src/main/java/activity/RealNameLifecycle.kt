/*
 * Decides when to show a real-name dialog over the game's resumed activity, driven by a (status,
 * dialog mode, deadline) triple from the host. onBeforeApplicationCreated registers a host
 * observer whose callback feeds handleStatusResult, then asks for an initial status.
 * onActivityResumed asks again, and forces a fresh query if onActivityPaused found the process had
 * gone to the background. handleStatusResult runs on the main thread, resets the dialog flags and
 * queues delayed visibility messages, while maybeShowRealNameDialog checks the mode and deadline
 * before asking the assist client to show the dialog.
 */
package activity

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.text.TextUtils
import androidx.core.os.bundleOf
import api.monitor.MessageDispatcher
import app.host.provider.HostDataProvider
import app.host.provider.LaunchSessionAction
import app.net.Logger
import assist.provider.HostAssist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class RealNameLifecycle(metaApp: Application) : ActivityLifecycleBase() {
    private val application: Application
    private var dialogActivity: Activity? = null
    /**
     * Set when the dialog is requested; cleared by every new status and by the next resume in the
     * game process, so the dialog can be requested again later.
     */
    private var dialogShowing = false
    /**
     * True only after a STATUS_RESULT in a flexible or no-time mode; maybeShowRealNameDialog does
     * nothing while it is false.
     */
    private var dialogScheduled = false
    private var foregroundJob: Job? = null
    /**
     * Set when STATUS_CHECKING arrives; checkRealNameStatus re-queries a checking status only once
     * 10 s have passed since this time.
     */
    private var checkStartTime = 0L
    /**
     * When true, both flexible modes show at once instead of waiting for delayTime; DIALOG_NO_TIME
     * ignores it.
     */
    var flexibleOverride = false

    private val dialogStatus: String
        get() = realNameState.second
    /**
     * Wall-clock milliseconds, compared against System.currentTimeMillis to decide whether the
     * deadline has passed.
     */
    private val delayTime: Long
        get() = realNameState.third

    private val scope: CoroutineScope by lazy {
        CoroutineScope(Dispatchers.IO)
    }


    /**
     * Bound to the main looper; handleStatusResult uses it both to move onto the main thread and
     * to queue delayed messages.
     */
    val handler: Handler by lazy {
        Handler(Looper.getMainLooper(), MessageDispatcher(3, this))
    }

    /**
     * Starts idle with no dialog mode, so the first check made while an activity is resumed
     * triggers a query.
     */
    private var realNameState: Triple<Int, String, Long> = Triple(STATUS_IDLE, "", -1L)
    /**
     * Armed by the pause probe and consumed with getAndSet(false) on the next resume, so only one
     * forced query follows each trip to the background.
     */
    private val resumeForceCheck = AtomicBoolean(false)


    init {
        application = metaApp
    }

    /**
     * Returns early unless an activity is resumed, a schedule is pending, no dialog is already up
     * and the last status is STATUS_RESULT.
     */
    fun maybeShowRealNameDialog() {
        val resumedActivity: Activity? = resumedActivity
        if (resumedActivity == null || !dialogScheduled || dialogShowing || status != STATUS_RESULT) {
            return
        }
        val dialogStatus = dialogStatus
        // Example: mode FLEXIBLE with delayTime at now + 5000 and no override gives false; five
        // seconds later, or with the override set, it gives true. DIALOG_NO and unknown modes
        // never show.
        val isDialogVisible = when (dialogStatus) {
            DIALOG_NO -> {
                false//不需要弹窗
            }
            DIALOG_FLEXIBLE -> {//判断时候到时间了
                flexibleOverride || delayTime <= System.currentTimeMillis()
            }
            DIALOG_FLEXIBLE_AND_NO_TIME -> {
                flexibleOverride || delayTime <= System.currentTimeMillis()
            }
            DIALOG_NO_TIME -> {
                delayTime <= System.currentTimeMillis()
            }
            else -> {
                false
            }
        }
        Logger.logger.info("checkRealNameDialogVisible dialogStatus:${this.dialogStatus}, needShow:$isDialogVisible, delayTime:${delayTime - System.currentTimeMillis()}")
        if (isDialogVisible) {
            // Marking it showing blocks repeat requests, and remembering the activity lets
            // onActivityResumed clear both once an activity resumes again.
            dialogShowing = true
            dialogActivity = resumedActivity
            //启动实名的逻辑
            val dialogBundle = bundleOf(
                "metaapp_assist_pkg_key" to gamePackage,
                "metaapp_assist_game_id_key" to gameId,
                "metaapp_assist_pid_key" to Process.myPid()
            )
            // The bundle carries the game package, game id and this process id, and the dialog is
            // anchored on the resumed activity.
            HostAssist.getClient().show(7, dialogBundle, resumedActivity)
        }
    }

    /**
     * Re-posts itself to the main looper first, so the state fields and handler messages are only
     * touched on the main thread, whatever thread the IO coroutines or the observer callback
     * deliver on.
     */
    fun handleStatusResult(result: Triple<Int, String, Long>) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { handleStatusResult(result) }
            return
        }
        // Every branch clears both flags and both pending visibility messages, so a newer result
        // always replaces any schedule left by an older one.
        realNameState = result
        when (status) {
            STATUS_ERROR -> {
                Logger.logger.info("STATUS_ERROR")
                dialogScheduled = false
                dialogShowing = false
                handler.removeMessages(MSG_RESULT_VISIBLE)
                handler.removeMessages(MSG_RESULT_VISIBLE_MORE)
            }
            STATUS_CHECKING -> {
                Logger.logger.info("STATUS_CHECKING")
                checkStartTime = System.currentTimeMillis()
                dialogScheduled = false
                dialogShowing = false
                handler.removeMessages(MSG_RESULT_VISIBLE)
                handler.removeMessages(MSG_RESULT_VISIBLE_MORE)
            }
            STATUS_IDLE -> {
                Logger.logger.info("STATUS_IDLE")
                dialogScheduled = false
                dialogShowing = false
                handler.removeMessages(MSG_RESULT_VISIBLE)
                handler.removeMessages(MSG_RESULT_VISIBLE_MORE)
            }
            STATUS_RESULT -> {
                Logger.logger.info("STATUS_RESULT dialogStatus:$dialogStatus")
                dialogScheduled = false
                dialogShowing = false
                handler.removeMessages(MSG_RESULT_VISIBLE)
                handler.removeMessages(MSG_RESULT_VISIBLE_MORE)
                when (dialogStatus) {
                    DIALOG_FLEXIBLE -> {
                        dialogScheduled = true
                        // FLEXIBLE queues a single check 2 s later; if the deadline has not passed
                        // and the override is off, nothing more is queued here.
                        handler.sendEmptyMessageDelayed(MSG_RESULT_VISIBLE, 2000L)
                    }
                    DIALOG_FLEXIBLE_AND_NO_TIME -> {
                        // Example: delayTime at now + 9000 gives delayMax 9000, so checks are
                        // queued at 2 s and at 9 s; at now + 5000 only the 5 s check is queued; a
                        // past deadline clamps to 0 and the check runs at once.
                        val delayMax = maxOf(0L, delayTime - System.currentTimeMillis())
                        Logger.logger.info("DIALOG_FLEXIBLE_AND_NO_TIME delay $delayMax")
                        dialogScheduled = true
                        if (delayMax >= 7000L) {
                            handler.sendEmptyMessageDelayed(MSG_RESULT_VISIBLE, 2000L)
                        }
                        handler.sendEmptyMessageDelayed(MSG_RESULT_VISIBLE_MORE, delayMax)
                    }
                    DIALOG_NO_TIME -> {
                        // NO_TIME waits for the deadline (clamped at zero) with no early check,
                        // since the override does not apply to this mode.
                        val delayMax = maxOf(0L, delayTime - System.currentTimeMillis())
                        Logger.logger.info("DIALOG_NO_TIME delay $delayMax")
                        dialogScheduled = true
                        handler.sendEmptyMessageDelayed(MSG_RESULT_VISIBLE_MORE, delayMax)
                    }
                    else -> {
                    }
                }
            }
        }


    }

    /**
     * Each pause cancels the previous probe, then checks on IO 2 s later whether the process is
     * still in the foreground; moving between activities within that delay therefore still reads
     * as foreground.
     */
    override fun onActivityPaused(activity: Activity) {
        Logger.logger.info("assist onActivityPaused:${activity.taskId}")
        foregroundJob?.cancel()
        foregroundJob = scope.launch {
            delay(2000L)
            val context: Context = activity
            val isProcess = isRunningForeground(context)
            Logger.logger.info("assist onActivityPaused processForeground:$isProcess, realNameShowing: $dialogShowing")
            // While the dialog is showing, going to the background does not arm a forced check.
            if (!isProcess && !dialogShowing) {//需要强制检查，再次进入就不需要
                resumeForceCheck.set(true)
            }
        }
    }

    /**
     * Looks up this package's process among the running processes. If no process matches, or
     * anything throws, the result is false (background).
     */
    private fun isRunningForeground(context: Context): Boolean {
        val packageName = context.packageName
        return try {
            var isBackground = true
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningProcesses: List<ActivityManager.RunningAppProcessInfo> =
                activityManager.runningAppProcesses
            for (processInfo in runningProcesses) {
                if (TextUtils.equals(processInfo.processName, packageName)) {
                    // Amounts to importance being neither FOREGROUND nor VISIBLE.
                    isBackground =
                        (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND || processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                    Logger.logger.info("packageName:" + packageName + ", isBackground: " + isBackground)
                }
            }
            !isBackground
        } catch (t: Throwable) {
            Logger.logger.error("isProcessRunningForeground: $t")
            false
        }
    }

    /**
     * Only the game process reacts. Both branches clear the showing state whenever a dialog
     * activity is recorded, so a later result can show the dialog again; a status check then runs,
     * forced once if the pause probe armed it.
     */
    override fun onActivityResumed(activity: Activity) {
        val taskId = activity.taskId
        Logger.logger.info("RealNameLifecycle taskid:$taskId resumeForceCheck:${resumeForceCheck.get()}")
        val isGameProcess = isGameProcess()
        if (!isGameProcess) {
            return
        }
        if (dialogActivity == activity) {
            dialogShowing = false
            dialogActivity = null
        } else if (dialogActivity != null) {//重新进入了一个页面，需要检查一次
            dialogShowing = false
            dialogActivity = null
        }
        checkRealNameStatus(resumeForceCheck.getAndSet(false))
    }

    /**
     * Acts only in the game process: it registers the host observer whose callback feeds
     * handleStatusResult, asks for an initial status and queues a timeout message 3 s later.
     */
    override fun onBeforeApplicationCreated(application: Application) {
        Logger.logger.info("onBeforeApplicationCreated processName:$processName, packageName:$gamePackage")
        if (!isGameProcess()) {
            return
        }
        Logger.logger.info("onBeforeApplicationCreated $gamePackage $gameId")
        val gameId = this.gameId
        val gamePackage = this.gamePackage
        val application: Application = this.application

        //获取assistUri
        val realNameUrl: String =
            HostDataProvider.buildRealNameUrl(gameId, gamePackage, false, Process.myPid())
        HostDataProvider.observeUri(
            application,
            realNameUrl,
            HostAssist.getAssistUri(realNameUrl),
            LaunchSessionAction(gameId, application, gamePackage) { result ->
                Logger.logger.info("registerGameRealNameResult callback:$result")
                handleStatusResult(result)
            }
        )

        // Returns at once if no activity has resumed yet, in which case the first query waits for
        // onActivityResumed.
        checkRealNameStatus(false)
        handler.sendEmptyMessageDelayed(MSG_CHECK_STATUS_TIMEOUT, 3000)

    }

    private val status: Int
        get() = realNameState.first

    /**
     * Chooses whether to query the host. A forced check, an error or an idle status always
     * queries, while a checking status queries again only after 10 s. A result in mode NO queries
     * again while the account has no bound ID card, and any other result does nothing. Each query
     * runs on IO and returns through handleStatusResult.
     */
    fun checkRealNameStatus(forceCheck: Boolean) {
        val resumedActivity: Activity? = resumedActivity
        val status = status
        val dialogStatus = dialogStatus
        // Used only for logging; it holds the elapsed time since checking began and shadows the
        // delayTime property.
        val delayTime = System.currentTimeMillis() - checkStartTime
        Logger.logger.info("checkRealNameStatus $resumedActivity $forceCheck $status $dialogStatus, $delayTime, hasResumedActivity:${resumedActivity != null}")
        if (this.resumedActivity == null) {
            return
        }
        if (forceCheck) {
            scope.launch {
                val result = HostDataProvider.checkGameRealNameDialog(
                    application,
                    gamePackage,
                    gameId,
                    forceCheck
                )
                handleStatusResult(result)
            }
        } else if (this.status == STATUS_ERROR) {//需要重新检查
            scope.launch {
                val result = HostDataProvider.checkGameRealNameDialog(
                    application,
                    gamePackage,
                    gameId,
                    forceCheck
                )
                handleStatusResult(result)
            }
        } else if (this.status == STATUS_IDLE) {
            scope.launch {
                val result = HostDataProvider.checkGameRealNameDialog(
                    application,
                    gamePackage,
                    gameId,
                    forceCheck
                )
                handleStatusResult(result)
            }
        } else if (this.status == STATUS_CHECKING) {//隔一段时间检查一次状态
            //最多隔10s发起一次调用，看是否有返回
            if (System.currentTimeMillis() - checkStartTime >= 10 * 1000L) {
                scope.launch {
                    val result = HostDataProvider.checkGameRealNameDialog(
                        application,
                        gamePackage,
                        gameId,
                        forceCheck
                    )
                    handleStatusResult(result)
                }
            }
        } else if (this.status == STATUS_RESULT && this.dialogStatus == DIALOG_NO && !HostDataProvider.getAccountData().isBindIdCard) {//需要重新检查
            scope.launch {
                val result = HostDataProvider.checkGameRealNameDialog(
                    application,
                    gamePackage,
                    gameId,
                    forceCheck
                )
                handleStatusResult(result)
            }
        }
    }

    /**
     * Handler message ids and the values of the triple: its first element is a STATUS_ code and
     * its second a DIALOG_ mode.
     */
    companion object {
        const val MSG_RESULT_VISIBLE = 6
        const val MSG_RESULT_VISIBLE_MORE = 4

        /**
         * Sent once from onBeforeApplicationCreated; nothing in this class removes it.
         */
        const val MSG_CHECK_STATUS_TIMEOUT = 5

        const val DIALOG_NO = "NO"
        const val DIALOG_FLEXIBLE = "FLEXIBLE"
        const val DIALOG_NO_TIME = "NO_TIME"
        const val DIALOG_FLEXIBLE_AND_NO_TIME = "FLEXIBLE_AND_NO_TIME"

        const val STATUS_IDLE = 0
        const val STATUS_CHECKING = 1
        const val STATUS_RESULT = 2
        const val STATUS_ERROR = 3
    }


}
