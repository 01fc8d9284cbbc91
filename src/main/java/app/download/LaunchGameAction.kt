/*
 * Starts or resumes a game through the kernel and reports whether it came up. launchGame reports a
 * start event, then rejects an empty or uninstalled package and saves the game id. It then chooses
 * between resuming a live instance and a fresh launch. Changed startup parameters force a
 * still-running process to be killed and awaited first. Before a fresh launch, the new startup
 * info is written to the game store. An end event carrying the result follows every early exit,
 * but is skipped if a step throws.
 */
package app.download

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import api.monitor.LaunchRecorder
import app.host.provider.HostDataProvider
import app.util2.GsonUtils
import assist.provider.HostAssist
import com.meta.box.assist.data.model.StartupInfo
import com.meta.box.assist.library.model.VResData
import brilaria.delegate.KernelHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

class LaunchGameAction(
    private val packageName: String?,
    private val gameId: Long,
    private val data: VResData,
    private val startupExtension: String?,
    private val interactor: LaunchGameInteractor,
    private val context2: Context,
    private val bundle: Bundle?
) {

    suspend fun launchGame(): Boolean
    {
        HostAssist.getReporter().report("launchGameStart",
            bundleOf(
                Pair("metaapp_assist_pkg_key", packageName)
            )
        )

        var startSuccess: Boolean = false
        var isRunning: Boolean = false
        // Any exception is swallowed, and the method returns whatever startSuccess held at that
        // point.
        kotlin.runCatching {
            // return@launch leaves only this block, so the early exits below still reach the
            // launchGameEnd report with startSuccess false.
            run launch@{
                Timber.d("launchGame $gameId, $packageName, $data, $startupExtension")
                if(packageName.isNullOrEmpty()) {
                    Timber.e("Assist LaunchGameInteractor empty")
                    return@launch
                }
                if (!KernelHolder.kernel.isAppInstalled(packageName)) {
                    HostDataProvider.callHostMainProcess(context2, "NotInstallWhenLaunchGame", bundleOf(
                        Pair("metaapp_assist_pkg_key", packageName),
                        Pair("metaapp_assist_game_id_key", gameId)
                    ))
                    Timber.e("Assist LaunchGameInteractor Not Installed : $packageName")
                    return@launch
                }
                interactor.metaKV.getGameStore()
                    .saveGameInfo(packageName, gameId, null)

                // An active app is resumed rather than relaunched, unless the parameter check
                // below clears this flag.
                isRunning =
                    KernelHolder.kernel.isAppActive(packageName)
                val curStartupInfo: StartupInfo? =
                    interactor.metaKV.getGameStore().getStartupInfo(packageName)
                Timber.d("cur: ${curStartupInfo}, startupExtension:$startupExtension")
                // && binds tighter than ||, so the parameters count as unchanged when both are
                // null or empty, or when they are equal. For example, stored "a" and new "b" take
                // the else branch, while stored null and new "" do not.
                if (curStartupInfo?.params.isNullOrEmpty() && startupExtension.isNullOrEmpty() || curStartupInfo?.params == startupExtension) {
                } else {
                    // 如果游戏进程还存在，则等待结束
                    if (LaunchGameInteractor.isGameProcessRunning(
                            interactor,
                            context2,
                            packageName
                        )
                    ) {
                        delay(200)
                        // The old process is killed and awaited for up to about 2 s. Clearing
                        // isRunning then forces a fresh launch, so the new parameters are used.
                        waitForGameStart(packageName)
                        isRunning = false
                    }

                }
                if (isRunning) {
                    // The kernel's resume call runs on the main thread, and its Boolean result
                    // becomes the success flag.
                    startSuccess = withContext(Dispatchers.Main) {
                        KernelHolder.kernel.resumeOrLaunchApp(
                            packageName
                        )
                    }
                }
                if (!startSuccess) {
                    val startupInfo = StartupInfo(
                       gameId,
                        packageName,
                        startupExtension
                    )
                    // The new startup info is stored as JSON under a key suffixed with the package
                    // name, before the launch is attempted.
                    interactor.metaKV.getGameStore()
                        .mmkv.putString(
                            "key_cur_play_game_startup_info_$packageName",
                            GsonUtils.gson.toJson(
                                startupInfo
                            )
                        )

                    val gameBusinessType = bundle?.getString("gameBusinessType");
                    // launchApp reports success as 0. A missing gameBusinessType is passed as an
                    // empty string.
                    startSuccess = withContext(Dispatchers.Main) {
                        KernelHolder.kernel.launchApp(
                            packageName,
                            gameBusinessType.orEmpty()
                        )
                    } == 0
                }
                // This is recorded for resumed and fresh launches alike, whether or not they
                // succeeded.
                LaunchRecorder.recordLaunch(packageName,
                    isRunning,
                    data
                )
            }
            HostAssist.getReporter().report("launchGameEnd",
                bundleOf(
                    Pair("metaapp_provider_result_status_key", startSuccess),
                    Pair("metaapp_assist_pkg_key", packageName)
                    )
                )
        }
        return startSuccess
    }
    /**
     * Kills the app, then polls every 20 ms until no running pid maps to the package or the
     * timeout passes. i takes the values 0, 20, …, 2000, so there are at most 101 checks. A check
     * that throws counts as still running. Thread.sleep blocks the thread the coroutine is running
     * on.
     */
    private fun waitForGameStart(packageName: String) {
        KernelHolder.kernel.killApp(packageName)
        // 等待游戏进程结束，最多 2s
        val timeout = 2_000
        var i: Long = 0
        while (i <= timeout) {
            Timber.d("LaunchGameInteractor tryWaite i:${i}")
            if (runCatching {
                    !LaunchGameInteractor.isGameProcessRunning(
                        interactor,
                        context2,
                        packageName
                    )
                }.getOrDefault(false)
            ) {
                break
            }
            runCatching {
                Thread.sleep(20)
            }
            i += 20
        }
    }
}
