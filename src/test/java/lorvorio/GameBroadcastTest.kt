package lorvorio

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The game SDK's schema and real-name broadcasts reach the host; the host's real-name change reaches the game. */
@RunWith(RobolectricTestRunner::class)
class GameBroadcastTest {
    private val rig = PayRig()

    @Before
    fun setUp() = rig.start()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun gameBroadcastsReachTheHostAndItsRealNameChangeReachesTheGame() {
        val app = rig.app
        val server = rig.server
        app.sendBroadcast(Intent(LorvoRio.sdkSchemaAction).putExtra("extra_web_schema", "meta://pay/page"))
        app.sendBroadcast(Intent(LorvoRio.realNameUpdateAction).putExtra("extra_age", 16))
        rig.host.put("realName/age", rig.row(200, 18))
        rig.settle { rig.heard.isNotEmpty() && server.messages.size >= 2 }
        val schema = server.messages.single { it.first == "dispatchAction" }.second!!
        assertEquals(8, schema.getInt("metaapp_act_action_type_key"))
        assertEquals("meta://pay/page", schema.getString("metaapp_assist_uri_key"))
        assertEquals(16, server.messages.single { it.first == "RealNameUpdateEvent" }.second!!.getInt("age"))
        assertEquals(18, rig.heard.single().getIntExtra("age", -1))
    }
}
