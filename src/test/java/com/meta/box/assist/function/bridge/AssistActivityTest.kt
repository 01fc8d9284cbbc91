/*
 * Starts AssistActivity the way the host does: an action type plus a bundle carrying the
 * HostInvoker binder. Each action is checked by its effect, such as refusing a host signed
 * differently from this app, reporting lifecycle steps to the invoker, killing processes, and
 * downloading, launching, resuming, ending and deleting games. Results are read from the finishing
 * state, the result code, the events in the analytics store, the engine's installed and active
 * state, and the calls the host's provider records. Background work is waited on through
 * HostCalls.await.
 */
package com.meta.box.assist.function.bridge

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import analytics.core.Pandora
import app.assist.ipc.HostCalls
import assist.StateReporter
import brilaria.delegate.KernelHolder
import com.meta.box.assist.HostRig
import com.meta.box.assist.data.local.db.AppDatabase
import com.meta.box.assist.library.model.StartGameData
import com.meta.box.assist.library.model.VAppData
import com.meta.box.assist.library.model.VResData
import com.meta.box.function.assist.bridge.HostInvoker
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.RangeServerAccess
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowProcess

/** AssistActivity as the host starts it: the signature gate, the IInvoker callbacks and the action types. */
@RunWith(RobolectricTestRunner::class)
class AssistActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val invoker = HostInvoker()

    @After
    fun reset() = HostCalls.reset()

    /**
     * Each call builds a fresh activity through setup. The extras lambda runs last, so a test can
     * add or override keys.
     */
    private fun start(action: Int, extras: Intent.() -> Unit = {}): ActivityController<AssistActivity> {
        val intent = Intent(app, AssistActivity::class.java).putExtra("metaapp_act_action_type_key", action)
            .putExtra("metaapp_assist_extras_bundle_key", Bundle().apply { putBinder("metaapp_assist_act_callback_key", invoker) })
            .apply(extras)
        return Robolectric.buildActivity(AssistActivity::class.java, intent).setup()
    }

    /**
     * Counts stored events, reading up to 100 rows, whose params name assist_activity and carry
     * the given status.
     */
    private fun events(status: String) = Pandora.core.eventDataDao.getEventDataList(100)
        .count { "assist_activity" in it.params.orEmpty() && "\"status\":\"$status\"" in it.params.orEmpty() }

    @Test
    fun hostWithAnotherSignatureIsRefused() {
        // HostRig gives this app the signature cafe01, so a host signed with beef02 does not
        // match.
        HostRig.install(hostSignature = "beef02")
        val activity = start(4).get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // The event may be stored after the activity has finished, so the count is waited for
        // rather than read once.
        assertTrue(HostCalls.await { events("invalid") == 1 })
    }

    @Test
    fun invokerHearsTheLifecycleAndActionsEndTheActivity() {
        HostRig.install()
        val controller = start(4)
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        // Each callback string starts with the method name and the action type, and the text from
        // " AssistActivity" on is cut before comparing. onStop is not among the four.
        assertEquals(listOf("onActivityCreate 4", "onResume 4", "onPause 4", "onDestroy 4"),
            invoker.received.map { it.substringBefore(" AssistActivity") })
        assertTrue(HostCalls.await { events("succeed") == 1 })

        // 0 kills the other processes of the app and then itself; 1 only itself
        val other = ActivityManager.RunningAppProcessInfo("com.meta.box.assist64:x", 4242, null)
        val own = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null)
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(own, other))
        start(1)
        assertFalse(ShadowProcess.wasKilled(4242))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        start(0)
        assertTrue(ShadowProcess.wasKilled(4242))
    }

    @Test
    fun gameActionsDownloadLaunchAndManage() {
        val host = HostRig.install()
        HostCalls.client()
        val apk = HostCalls.apk("com.test.game")
        // 7: download and install
        RangeServerAccess.start(apk).use { server ->
            start(7) {
                // The download URL points at the range server started above, and the size field
                // holds the apk's byte count.
                putExtra("metaapp_assist_app_data_key", VAppData(7L, "com.test.game", "Game", null, apk.size.toLong(), RangeServerAccess.url(server, "g.apk"), null, 0L, null))
                putExtra("metaapp_assist_int_extras_key", 1)
            }
            assertTrue(HostCalls.await { KernelHolder.kernel.isAppInstalled("com.test.game") })
        }
        // 3 with a game the engine does not have: the host hears it, the activity ends
        val missing = start(3) {
            putExtra("metaapp_act_start_game_key", StartGameData("com.test.unknown", 5L, null))
            putExtra("metaapp_assist_resid_key", VResData(1, 0L, 0L, null, 1, 0, "5", null, 0, 0, null, "", null, null))
        }.get()
        assertTrue(HostCalls.await { missing.isFinishing })
        // The host's provider records the calls it gets, so the missing game shows up as a
        // NotInstallWhenLaunchGame action with its package.
        assertTrue(host.calls.any { it.getString("action") == "NotInstallWhenLaunchGame" && it.getString("metaapp_assist_pkg_key") == "com.test.unknown" })
        // 3: launch, then the activity stays until the game's process reports its activity in front
        val res = VResData(1, 0L, 0L, null, 1, 0, "7", null, 0, 0, null, "", null, null)
        val launch = start(3) {
            putExtra("metaapp_act_start_game_key", StartGameData("com.test.game", 7L, null))
            putExtra("metaapp_assist_resid_key", res)
        }.get()
        assertTrue(HostCalls.await { KernelHolder.kernel.isAppActive("com.test.game") })
        assertFalse(launch.isFinishing)
        val game = Robolectric.buildActivity(Activity::class.java).get()
        // Both reports name the :p0 process. The resumed one carries a real activity, and after it
        // the launching activity finishes.
        StateReporter.report("com.test.game", 7L, "com.meta.box.assist64:p0", "APP_CREATED_AFTER", null)
        StateReporter.report("com.test.game", 7L, "com.meta.box.assist64:p0", "ACTIVITY_RESUMED", game)
        assertTrue(HostCalls.await { launch.isFinishing })
        // 8: logout ends the game; 5 resumes or launches it again; 9 kills every game
        start(8) { putExtra("metaapp_assist_pkg_key", "com.test.game") }
        // Action 8 takes effect without waiting: the game is no longer active as soon as the
        // activity is set up.
        assertFalse(KernelHolder.kernel.isAppActive("com.test.game"))
        start(5) { putExtra("metaapp_assist_pkg_key", "com.test.game") }
        assertTrue(HostCalls.await { KernelHolder.kernel.isAppActive("com.test.game") })
        start(9)
        assertFalse(KernelHolder.kernel.isAppActive("com.test.game"))
        // 6: delete all the game's files and its played entry (3); an unknown package with "remove" (1) changes
        // nothing. The activity finishes at once, and the deletion goes on after it is destroyed
        val played = GlobalContext.get().get<AppDatabase>().myGameDaoLazy.value
        // The launch above put game 7 into the played list. The count must reach 1 before
        // deletion, or the later 0 would prove nothing.
        assertTrue(HostCalls.await { runBlocking { played.countByGameId(7L) } == 1 })
        val lookups = mutableListOf<Runnable>()
        // Disk IO tasks sent through ArchTaskExecutor are collected in lookups instead of being
        // run, so they stay pending until after the activity is destroyed.
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = synchronized(lookups) { lookups += runnable; Unit }
        })
        start(6) {
            putExtra("metaapp_assist_pkg_key", arrayOf("com.test.game", "com.test.unknown"))
            // The ints pair with the packages by position: 3 for com.test.game and 1 for
            // com.test.unknown.
            putExtra("metaapp_assist_int_extras_key", intArrayOf(3, 1))
        }.pause().stop().destroy()
        // The default delegate is restored before the collected tasks run on the real IO executor.
        // This shows the deletion finishes without the activity alive.
        ArchTaskExecutor.getInstance().setDelegate(null)
        synchronized(lookups) { lookups.forEach(ArchTaskExecutor.getIOThreadExecutor()::execute) }
        assertTrue(HostCalls.await { !KernelHolder.kernel.isAppInstalled("com.test.game") && runBlocking { played.countByGameId(7L) } == 0 })
    }
}
