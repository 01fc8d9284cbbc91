/*
 * Handles one numbered command per incoming intent, then closes itself either at once or after a
 * delay. handleIntent rejects intents that fail the host signature check or carry a negative
 * action type. Valid commands kill processes or tasks, open the developer page, start or resume a
 * game, delete game data, hand app data to the downloader, or kill one or all games. Each
 * lifecycle step is reported through an IInvoker binder taken from the intent extras. The
 * companion object keeps a process-wide flag and connection so AssistService is bound through the
 * application context. onCreate sets callback and actionType before calling handleIntent, because
 * handleIntent and trackEvent read both.
 */
package com.meta.box.assist.function.bridge

import analytics.core.Pandora2
import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.AppTask
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import androidx.annotation.Keep
import com.meta.box.assist.BuildConfig
import com.meta.box.assist.data.local.db.AppDatabase
import com.meta.box.assist.library.model.StartGameData
import com.meta.box.assist.library.model.VAppData
import com.meta.box.assist.library.model.VResData
import com.meta.box.assist.ui.developer.DeveloperActivity
import app.download.GameDownloaderInteractor
import app.download.InstallStartedDispatch
import app.download.InstallStatusDispatch
import app.download.LaunchGameAction
import app.download.LaunchGameInteractor
import api.monitor.AssistEvents
import events.stopEventParams
import assist.provider.HostAssist
import app.callback.IInvoker
import brilaria.delegate.KernelHolder
import brilaria.delegate.MetaDelegates.activityDelegateProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.net.Logger
import org.koin.core.context.GlobalContext
import app.util2.ProcessUtil
import app.runtime.ProcessRegistry
import app.assist.bridge.HostValidator
import java.io.File

@Keep
class AssistActivity : Activity() {
    /**
     * Runs on the main thread. onDestroy cancels it, which also stops pending delayed finishes and
     * the foreground-polling loops started here.
     */
    private val coroutineScope by lazy { CoroutineScope(Dispatchers.Main) }
    /**
     * Starts at -3. onCreate falls back to -1 and onNewIntent to -2 when the extra is missing, so
     * any of these defaults is negative and makes handleIntent finish with an "invalid" event.
     */
    private var actionType = -3
    private var callback: IInvoker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading the extras is wrapped so that a malformed bundle leaves the binder null instead
        // of crashing onCreate.
        val binder = try {
            val extras =
                intent.getBundleExtra("metaapp_assist_extras_bundle_key")

            extras?.getBinder("metaapp_assist_act_callback_key")
        } catch (e: Throwable) {
            null
        }
        callback = IInvoker.InvokerStub.asInterface(binder)
        // Binds through the application context, so the binding is not tied to this activity.
        // isBinded becomes true only once onServiceConnected fires.
        if (!isBinded) {
            application.bindService(
                Intent(this, AssistService::class.java),
                assistServerConnection,
                Context.BIND_AUTO_CREATE
            )
        }
        val hostClient = HostAssist.getClient()
        // Starts the host connection check on the client's own scope without waiting for it, so
        // the command below is handled in parallel.
        hostClient.scope.launch {
            hostClient.checkConnectHostSuspend()
        }
        actionType = intent.getIntExtra(
            "metaapp_act_action_type_key",
            -1
        )
        handleIntent(intent)
        // Reported after handleIntent, so finish may already have been requested by the time the
        // caller hears of creation.
        safeCall {
            it.onInvoke("onActivityCreate", actionType, "AssistActivity", null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        safeCall {
            it.onInvoke("onDestroy", actionType, "AssistActivity", null)
        }
        // Cancelling here ends the delayed-finish and polling coroutines. The deletion in case 6
        // runs in GlobalScope and is not affected.
        coroutineScope.cancel()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent or a missing extra both give -2, which handleIntent then rejects.
        actionType =
            intent?.getIntExtra("metaapp_act_action_type_key", -2)
                ?: -2
        safeCall {
            it.onInvoke("onActivityNewIntent", actionType, "AssistActivity", null)
        }
        // Unlike onCreate, the callback is told before the intent is handled. The flag false only
        // changes the log text.
        handleIntent(intent, false)
    }

    override fun onPause() {
        super.onPause()
        safeCall {
            it.onInvoke("onPause", actionType, "AssistActivity", null)
        }
    }

    override fun onResume() {
        super.onResume()
        safeCall {
            it.onInvoke("onResume", actionType, "AssistActivity", null)
        }
    }

    override fun onStop() {
        super.onStop()
        Pandora2.instance.send(AssistEvents.assistActivityStopEvent, stopEventParams)
        // The activity never stays in the background. Any stop that is not already part of
        // finishing closes it.
        if (!isFinishing) {
            Logger.logger.log("finish when act stop")
            finish()
        }
    }

    private fun handleIntent(intent: Intent?, fromOnCreated: Boolean = true) {
        // The signature check runs for every intent, onCreate and onNewIntent alike, before the
        // action type is looked at.
        if (intent == null || !HostValidator.checkHostSignature(this)) {
            finish()
            Logger.logger.log("finish handleIntent actionType error checkHostSignature $fromOnCreated")
            trackEvent("invalid")
            return
        }
        if (actionType < 0) {
            finish()
            Logger.logger.log("finish handleIntent actionType($actionType) error $fromOnCreated")
            trackEvent("invalid")
            return
        }
        trackEvent("succeed")
        Logger.logger.log("AssistActivity actionType:$actionType fromOnCreated:$fromOnCreated")
        // The value is the delay in milliseconds before the final finish below. For example, case
        // 8 with a package gives 50, so finish runs 50 ms later, while 0 finishes straight away.
        val finishDeeElapsed = when (actionType) {
            // kill the other processes, remove all tasks and kill this process
            0 -> {
                // Finish is requested first. The final killProcess on its own pid ends the
                // process, so the 0L and the later finish are reached only if a step throws.
                finish()
                try {
                    val activityService =
                        getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val processList = activityService.runningAppProcesses
                    // Kills every process that runningAppProcesses lists except the current one,
                    // before removing tasks and killing itself last.
                    processList.forEach {
                        if (it.pid != Process.myPid()) {
                            Process.killProcess(it.pid)
                        }
                    }
                    val mAppTaskList: List<AppTask> = activityService.appTasks
                    mAppTaskList.forEach {
                        it.finishAndRemoveTask()
                    }
                    Process.killProcess(Process.myPid())
                } catch (e: Throwable) {
                }
                0L
            }

            // remove all tasks and kill this process
            1 -> {
                finish()
                try {
                    val activityService =
                        getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val mAppTaskList: List<AppTask> = activityService.appTasks
                    mAppTaskList.forEach {
                        it.finishAndRemoveTask()
                    }
                    Process.killProcess(Process.myPid())
                } catch (e: Throwable) {
                }
                0L
            }

            // open the developer page
            2 -> {
                // CLEAR_TOP reuses an existing DeveloperActivity in the task instead of stacking
                // another copy.
                val i = Intent(this, DeveloperActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(i)
                0L
            }

            // start a game
            3 -> {
                val startGameAct =
                    intent.getParcelableExtra<StartGameData>("metaapp_act_start_game_key")

                // startGame finishes the activity itself once the game is in the foreground. The
                // 15000 ms delayed finish closes it anyway if that never happens.
                if (startGameAct != null) {
                    startGame(
                        startGameAct,
                        intent.getParcelableExtra<VResData>("metaapp_assist_resid_key"),
                        intent.getBundleExtra("metaapp_assist_extras_bundle_key")
                    )
                    15000L
                } else {
                    0L
                }
            }

            4 -> {
                // The caller gets RESULT_OK, and the activity finishes immediately because the
                // value is 0.
                setResult(Activity.RESULT_OK)
                0L
            }

            // resume or launch a game
            5 -> {
                val pkg = intent.getStringExtra("metaapp_assist_pkg_key")
                val startupExtension = intent.getBundleExtra("metaapp_assist_extras_bundle_key")

                // Polls every 20 ms with no limit of its own. The 15000 ms delayed finish leads to
                // onDestroy, whose scope cancel ends this loop.
                val resumeOrLaunchLooper = suspend {
                    // wait until the game process is registered
                    while (!ProcessRegistry.isForegroundPackage(pkg)) {
                        delay(20)
                    }
                    finish()
                    Logger.logger.log("resumeOrLaunchGame succeed finish now")
                }

                coroutineScope.launch {
                    // When launching is refused, a 200 ms pause comes before finishing.
                    val canLaunch = LaunchGameInteractor.canLaunchGame(pkg, startupExtension)
                    if (!canLaunch) {
                        delay(200)
                        finish()
                        Logger.logger.log("resumeOrLaunchGame error finish now")
                    } else {
                        Logger.logger.log("resumeOrLaunchGame game return true")
                        resumeOrLaunchLooper()
                    }
                }
                15000L
            }

            // delete games
            6 -> {
                val pkgs = intent.getStringArrayExtra("metaapp_assist_pkg_key")
                val typeNames = intent.getIntArrayExtra("metaapp_assist_int_extras_key")
                // The arrays are paired by position, so deleteGames reads typeNames[index] for
                // pkgs[index]. A size mismatch or an empty list skips deletion and finishes at
                // once.
                if (pkgs != null && pkgs.isNotEmpty() && typeNames != null && pkgs.size == typeNames.size) {
                    // GlobalScope lets the deletion continue after this activity finishes and its
                    // own scope is cancelled.
                    GlobalScope.launch(Dispatchers.Main) {
                        deleteGames(pkgs, typeNames)
                        Logger.logger.log("delete games completed")
                    }
                    finish()
                    Logger.logger.log("delete games started, finish now")
                    15000L
                } else {
                    0L
                }
            }

            // hand the app data over to the downloader
            7 -> {
                val app = intent.getParcelableExtra<VAppData>("metaapp_assist_app_data_key")
                val res = intent.getParcelableExtra<VResData>("metaapp_assist_resid_key")
                val source = intent.getIntExtra("metaapp_assist_int_extras_key", -1)
                // -1 is the missing-extra default for source. res may still be null when passed
                // on.
                if (app != null && source != -1) {
                    val downloader = GlobalContext.get().get<GameDownloaderInteractor>()
                    downloader.startDownload(app, res, source)
                }
                0L
            }

            8 -> {
                val pkg = intent.getStringExtra("metaapp_assist_pkg_key")
                if (!pkg.isNullOrEmpty()) {
                    // A 50 ms delay before finishing follows only when a non-empty package was
                    // given.
                    KernelHolder.delegate.killApp(pkg)
                    50L
                } else {
                    0L
                }
            }

            // kill all game processes
            9 -> {
                Logger.logger.log("check_kill killAllGame")
                // First kills apps through the delegate, then kills any running process whose name
                // ProcessUtil matches against this app's packageName. Finishing waits 100 ms.
                activityDelegateProvider.value.killAllApps()
                try {
                    val activityService =
                        getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val runningProcess = activityService.runningAppProcesses
                    val runningProcessNames = runningProcess.map { it.processName }
                    Logger.logger.log("check_kill assist killAllGames processNameList: $runningProcessNames")
                    runningProcessNames.forEach {
                        if (ProcessUtil.matchesProcess(
                                it,
                                packageName
                            )
                        ) {
                            ProcessUtil.killProcess(this, it)
                        }
                    }
                } catch (e: Throwable) {
                }
                100L
            }

            else -> {
                //do nothing
                0L
            }
        }

        // finishDeeElapsed is 0 for negative-free commands that need no wait, and positive when a
        // coroutine or kill needs time before the activity closes.
        if (finishDeeElapsed > 0L) {
            coroutineScope.launch {
                delay(finishDeeElapsed)
                finish()
                Logger.logger.log("finish handleIntent delay")
            }
        } else {
            finish()
            Logger.logger.log("finish handleIntent end")
        }

    }

    /**
     * For each index, the type picks the work: 1 uninstalls or deletes the package, 2 deletes user
     * data, and 3 does the full removal. Other type values are skipped. Runs on the main
     * dispatcher from case 6.
     */
    private suspend fun deleteGames(packages: Array<String>, nameTypes: IntArray) {
        val downloader = GlobalContext.get().get<GameDownloaderInteractor>()
        val dao = GlobalContext.get().get<AppDatabase>().getAppDao()

        packages.forEachIndexed { index, pkg ->
            val isInstalled = dao.findByPackageName(pkg)
            when (nameTypes[index]) {
                1 -> {
                    if (isInstalled == null) {
                        KernelHolder.delegate.uninstallOrDelete(pkg, false)
                    } else {
                        if (pkg.isNotEmpty()) {
                            KernelHolder.delegate.uninstallOrDelete(pkg, false)
                            val files = downloader.getPackageFiles(pkg)
                            // The event carrying the record is posted only when the downloader
                            // reported files for this package.
                            if (files.isNotEmpty()) {
                                deleteFiles(files)
                                downloader.eventBus.post(InstallStartedDispatch(isInstalled))
                            }
                        }
                    }
                }

                2 -> {
                    if (isInstalled == null) {
                        KernelHolder.delegate.deleteUserDataCache(pkg)
                    } else {
                        if (pkg.isNotEmpty()) {
                            KernelHolder.delegate.deleteUserDataCache(pkg)
                            val files = downloader.getUserDataFiles(pkg)
                            if (files.isNotEmpty()) {
                                deleteFiles(files)
                                downloader.eventBus.post(InstallStatusDispatch(isInstalled))
                            }
                        }
                    }
                }

                3 -> {
                    if (isInstalled == null) {
                        KernelHolder.delegate.uninstallOrDelete(pkg, true)
                    } else {
                        // With a record, full removal goes through the downloader by record id and
                        // package instead of the delegate.
                        downloader.deleteAllGameFile(isInstalled.id, pkg)
                    }
                }
            }
        }
    }

    private fun deleteFiles(files: List<File>) {
        files.forEach {
            // Missing files are skipped. A delete that throws counts as false, so one failure does
            // not stop the rest of the list. The result is logged only in LOG_DEBUG builds.
            val exists = it.exists()
            val delete = exists && try {
                it.deleteRecursively()
            } catch (e: Throwable) {
                false
            }
            if (BuildConfig.LOG_DEBUG) {
                Logger.logger.log("SpaceManagement deleteAllGameFile exists:$exists, delete:$delete, file:$it")
            }
        }
    }

    /**
     * Does nothing when no callback binder was supplied. Any throwable from the remote call is
     * dropped, so lifecycle methods keep running if the caller's process is gone.
     */
    private fun safeCall(block: (IInvoker) -> Unit) {
        callback?.let {
            try {
                block(it)
            } catch (e: Throwable) {
            }
        }
    }

    private fun startGame(
        g: StartGameData,
        h: VResData?,
        i: Bundle?
    ) {
        coroutineScope.launch {
            val launcher = GlobalContext.get().get<LaunchGameInteractor>()
            // A null h gives false without building a LaunchGameAction. launchGame runs on the IO
            // dispatcher, and the result is handled back on the main thread.
            val result = withContext(Dispatchers.IO) {
                h != null && LaunchGameAction(
                    g.packageName,
                    g.gameId,
                    h,
                    g.startupExtension,
                    launcher,
                    this@AssistActivity,
                    i
                ).launchGame()
            }
            // A failed launch waits 200 ms before finishing. A successful one polls every 10 ms
            // until the package is in the foreground.
            if (!result) {
                delay(200)
                finish()
                Logger.logger.log("launch error finish now")
            } else {
                Logger.logger.log("launch game return true")
                // wait until the game process is registered
                while (!ProcessRegistry.isForegroundPackage(g.packageName)) {
                    delay(10)
                }
                finish()
                Logger.logger.log("launch succeed finish now")
            }

        }
    }

    private fun trackEvent(status: String) {
        // Each of the three pairs is written into the event builder before a single send. It is
        // called with "invalid" or "succeed" from handleIntent.
        val params = arrayOf(
            "act_name" to "AssistActivity",
            "action_type" to actionType,
            "status" to status
        )
        val builder = Pandora2.send(AssistEvents.assistActivityEvent)
        for ((key, value) in params) {
            builder.put(value, key)
        }
        builder.send()
    }

    companion object {
        /**
         * Shared by every instance in the process and changed only by the connection callbacks
         * below.
         */
        var isBinded = false
        /**
         * A single connection object held in the companion, so every bind from onCreate uses the
         * same instance for the life of the process.
         */
        private val assistServerConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                isBinded = true
                Logger.logger.log("AssistActivity onServiceConnected ")
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                isBinded = false
                Logger.logger.log("AssistActivity onServiceDisconnected ")
            }
        }
    }

}
