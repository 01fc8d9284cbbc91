/*
 * Drives a game launched through GameRig with its SDK broadcasts and checks both directions: what
 * the host receives as messages and what the game hears back. The companion starts PandoraRig's
 * API server once per class and adds a token endpoint. Each test launches the game, registers
 * receivers on its package-prefixed actions and waits with PandoraRig.await, because the answers
 * arrive asynchronously. The second test repeats one broadcast with Robolectric's receiver export
 * check turned on.
 */
package lorvorio

import activity.GameRig
import analytics.core.PandoraRig
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.meta.box.assist.HostRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A game the engine launched: its SDK's login, pay, schema and real-name broadcasts reach the host, and the answers reach the game. */
@RunWith(RobolectricTestRunner::class)
class GameBroadcastTest {
    companion object {
        /**
         * Runs once per class, so one handler serves every test. The token echoes the digits after
         * "gameId" in the request body: "gameId":301 yields token-for-301, and a body without a
         * numeric id yields token-for-null.
         */
        @JvmStatic @BeforeClass fun serve() {
            PandoraRig.serve()
            // The API server's game token: one per game id asked for.
            PandoraRig.server.handle("/auth/v1/combine/token/request") { r ->
                arrayOf(200, """{"code":200,"data":"token-for-${Regex("\"gameId\":(\\d+)").find(r.body)?.groupValues?.get(1)}"}""")
            }
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Stops Koin's global context so that the next test's launch can start it again.
        stopKoin()
    }

    @Test
    fun gameBroadcastsAreAnswered() {
        val rig = GameRig(app)
        val game = rig.launch("com.game.pay", 301L).get()
        val heard = ArrayList<Intent>()
        // Listens for the pay result and the real-name answer; each arrives once, so heard reaches
        // size 2.
        game.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heard += intent
            }
        }, IntentFilter("com.game.pay_META_PAY_FINISH_NOTIFY").apply { addAction("com.game.pay_META_REAL_NAME_NOTIFY") })
        game.sendBroadcast(
            Intent("com.game.pay_META_PAY_INIT").putExtra("extra_name", "gems").putExtra("extra_code", "g1")
                .putExtra("extra_count", "1").putExtra("extra_price", "600")
        )
        game.sendBroadcast(Intent("com.game.pay_META_SDK_SCHEMA").putExtra("extra_web_schema", "meta://pay/page"))
        game.sendBroadcast(Intent("com.game.pay_META_REAL_NAME_UPDATE").putExtra("extra_age", 16))
        // Waits until the game has heard the pay result and the host holds both the real-name
        // update and the schema dispatch. The real-name answer comes only after the host's reply
        // below.
        PandoraRig.await { heard.isNotEmpty() && rig.hostMessages("RealNameUpdateEvent").isNotEmpty() && rig.hostMessages("dispatchAction").isNotEmpty() }
        // The host answers the age query with 18, which the game must receive in place of the 16
        // it reported.
        rig.host.put("realName/age", HostRig.result(200, argInt = 18))
        PandoraRig.await { heard.size == 2 }
        val pay = rig.hostMessages("payV1").single().second!!
        assertEquals("com.game.pay", pay.getString("metaapp_assist_pkg_key"))
        assertEquals(301L, pay.getLong("metaapp_assist_game_id_key"))
        // The default is true, so false shows the extra was sent carrying a failed result.
        assertFalse(heard.single { it.action == "com.game.pay_META_PAY_FINISH_NOTIFY" }.getBooleanExtra("extra_pay_result", true))
        assertEquals("meta://pay/page", rig.hostMessages("dispatchAction").single().second!!.getString("metaapp_assist_uri_key"))
        assertEquals(16, rig.hostMessages("RealNameUpdateEvent").single().second!!.getInt("age"))
        assertEquals(18, heard.single { it.action == "com.game.pay_META_REAL_NAME_NOTIFY" }.getIntExtra("age", -1))

        // a login without a game id is answered from the host's account (session mode)
        game.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heard += intent
            }
        }, IntentFilter("com.game.pay_META_LOGIN_RESP"))
        game.sendBroadcast(Intent("com.game.pay_META_LOGIN_REQ"))
        PandoraRig.await { heard.size >= 3 }
        // Index 2 is the login answer, since the pay result and the real-name answer came first;
        // "u-1" is the host account's value.
        assertEquals("u-1", heard[2].getStringExtra("extra_cpuid"))
        // No further broadcast arrives within a second, so one request gets exactly one answer.
        assertFalse(PandoraRig.await(1000) { heard.size > 3 })
        // with a game id the answer carries the game token that the API server gives for it
        game.sendBroadcast(Intent("com.game.pay_META_LOGIN_REQ").putExtra("gameId", "301"))
        assertTrue(PandoraRig.await { heard.any { it.getStringExtra("extra_game_token") == "token-for-301" } })
        game.sendBroadcast(Intent("com.game.pay_META_LOGIN_REQ").putExtra("gameId", "abc"))
        // The non-numeric id "abc" must reach the API server as 0 for the handler to echo
        // token-for-0.
        assertTrue(PandoraRig.await { heard.any { it.getStringExtra("extra_game_token") == "token-for-0" } })
    }

    @Test
    fun gameBroadcastsAreHandledWhenReceiversMustDeclareExport() {
        // With this Robolectric property set, receivers registered without an export flag are
        // rejected, yet the schema broadcast must still reach the host.
        System.setProperty("robolectric.validateReceiverExportFlags", "true")
        try {
            val rig = GameRig(app)
            val game = rig.launch("com.game.pay", 301L).get()
            game.sendBroadcast(Intent("com.game.pay_META_SDK_SCHEMA").putExtra("extra_web_schema", "meta://pay/page"))
            assertTrue(PandoraRig.await { rig.hostMessages("dispatchAction").isNotEmpty() })
        } finally {
            // Cleared in finally so the property never leaks into later tests in the same JVM.
            System.clearProperty("robolectric.validateReceiverExportFlags")
        }
    }
}
