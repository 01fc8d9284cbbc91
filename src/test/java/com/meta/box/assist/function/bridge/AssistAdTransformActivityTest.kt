/*
 * Starts AssistAdTransformActivity with each ad intent action a game sends and checks what reaches
 * the host. With a host at version 5400000, each accepted action becomes a show message on the
 * host's server carrying the action type, package, ad key, position and auto-close value. An
 * unknown action, or the app's own package, finishes the activity with nothing sent. With a host
 * at 4100000, the same intent starts the host's HostTransformActivity instead.
 */
package com.meta.box.assist.function.bridge

import android.content.Intent
import app.assist.ipc.HostCalls
import assist.provider.HostAssist
import com.meta.box.assist.HostRig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The ad actions games send: each builds the host's extras and goes to the host. */
@RunWith(RobolectricTestRunner::class)
class AssistAdTransformActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() = HostCalls.reset()

    /**
     * The action string selects the ad type, and setClass keeps the intent pointed at this
     * activity whatever the action is.
     */
    private fun start(action: String, extras: Intent.() -> Unit) =
        Robolectric.buildActivity(AssistAdTransformActivity::class.java, Intent(action).setClass(app, AssistAdTransformActivity::class.java).apply(extras)).setup().get()

    @Test
    fun adActionsGoToTheHost() {
        val host = HostRig.install(hostVersionCode = 5400000)
        HostAssist.checkHostVersion()
        // The version check and the host connection are both done before any ad intent is started.
        runBlocking { HostAssist.getClient().checkConnectHostSuspend() }
        start("com.meta.box.assist64.ads.STARTER") { putExtra("packagename", "com.test.game"); putExtra("game_pos_extra", "splash") }
        start("com.meta.box.assist64.ads.EMPTY") { putExtra("packagename", "com.test.game"); putExtra("gameAdType", 902) }
        start("com.meta.mpg.cm.wrapper") {
            putExtra(Intent.EXTRA_INTENT, Intent().putExtra("mpg_cm_pkg", "com.test.game").putExtra("mpg_cm_key", "k1").putExtra("mpg_cm_pos", 0))
        }
        start("com.meta.box.assist64.interstitial.ad") { putExtra("mpg_cm_pkg", "com.test.game"); putExtra("mpg_cm_key", "k2"); putExtra("ad_auto_close", 3000L) }
        // a game that names this app, or an unknown action: finished, nothing sent
        assertTrue(start("com.meta.box.assist64.ads.STARTER") { putExtra("packagename", app.packageName) }.isFinishing)
        assertTrue(start("com.meta.box.assist64.ads.OTHER") {}.isFinishing)
        assertTrue(HostCalls.await { host.server.messages.size == 4 })
        // Each message is turned into one line of its fields. Sorting the lines removes any
        // dependence on the order the four messages arrive in.
        val shown = host.server.messages.map { (action, b) ->
            "$action ${b!!.getInt("metaapp_act_action_type_key")} ${b.getString("metaapp_assist_pkg_key")} ${b.getString("metaapp_act_ad_game_key")} " +
                "${b.getInt("metaapp_act_ad_pos_key")} ${b.getString("metaapp_act_ad_pos_extra_key")} ${b.getLong("ad_auto_close")}"
        }.sorted()
        // Missing extras read as empty text or zero. So the starter's line has no game key, and
        // only the interstitial carries an auto-close value, 3000.
        assertEquals(listOf(
            "show 3 com.test.game  901 splash 0", "show 4 com.test.game k1 1001  0",
            "show 5 com.test.game k2 999113303  3000", "show 6 com.test.game  902  0"
        ), shown)

        // a host older than 4.2: its transform activity, started with the same extras
        HostRig.install(hostVersionCode = 4100000)
        HostAssist.checkHostVersion()
        val started = shadowOf(start("com.meta.box.assist64.ads.STARTER") { putExtra("packagename", "com.test.game") }).nextStartedActivity
        assertEquals("com.meta.box/com.meta.box.function.assist.bridge.HostTransformActivity", started.component!!.flattenToString())
        assertEquals(3, started.getIntExtra("metaapp_act_action_type_key", -1))
        // The count stays at 4: the old-host path adds no message to the first provider's server.
        assertEquals(4, host.server.messages.size)
    }
}
