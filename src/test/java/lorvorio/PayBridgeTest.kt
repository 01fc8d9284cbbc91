package lorvorio

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.callback.AdFreeCountUpdateCoroutine
import app.callback.IInvoker
import com.meta.box.assist.R
import com.meta.box.assist.ui.floatingball.FloatNoticeView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The pay bridge of a game process: the host's paid answer, the reflection entries, the recharge loop, the ad-free notice. */
@RunWith(RobolectricTestRunner::class)
class PayBridgeTest {
    private val rig = PayRig()
    private val app = rig.app
    private val server = rig.server
    private val heard = rig.heard
    private val host get() = rig.host
    private val lifecycle get() = rig.lifecycle
    private val activity get() = rig.activity

    @Before
    fun setUp() = rig.start()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun paidAnswerOfTheHostReachesTheGame() {
        server.paid = true
        app.sendBroadcast(Intent(LorvoRio.payInitAction).putExtra("extra_pay_json_data", """{"cpOrderId":"cp7"}"""))
        rig.settle { heard.isNotEmpty() }
        val result = JSONObject(heard.single().getStringExtra("extra_pay_json_data")!!).getJSONObject("jsonData")
        assertTrue(result.getBoolean("result"))
        assertEquals("cp7", result.getString("cpOrderId"))
    }

    /** Both reflection entries of game SDKs pay through the game's pay-init broadcast; the discount price is the one paid. */
    @Test
    fun reflectionPayEntriesReachTheHost() {
        com.meta.purchase.PurchaseReflectionStub.pay(mapOf("productId" to "p1", "productName" to "coins", "originPrice" to 600, "discountPrice" to 480))
        com.meta.box.purchase.PurchaseReflectionStub.pay("p2", 300)
        rig.settle { heard.size == 2 }
        val requests = server.messages.filter { it.first == "payV1" }.map { JSONObject(it.second!!.getString("metaapp_assist_extras_key")!!) }
        assertEquals(setOf("p1 480", "p2 300"), requests.map { it.getString("pCode") + " " + it.getInt("pPrice") }.toSet())
    }

    /** The host asks for the loop; it polls loopQueryPay until the host reports the order paid. */
    @Test
    fun rechargeLoopPollsTheHostUntilTheOrderIsPaid() {
        lifecycle.isPaying = true // a pay the host keeps open
        val invoker = IInvoker.InvokerStub.asInterface(lifecycle.floatNoticeFactory.value.asBinder())
        invoker.onInvoke("rechargeLoop", 1, "order9", Bundle().apply { putLong("interval", 100L); putString("cpOrderId", "cp9") })
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(350))
        assertTrue(lifecycle.isPaying)
        assertNotNull(lifecycle.loopJob)
        host.put("loopQueryPay", rig.row(200))
        rig.settle { !lifecycle.isPaying }
        looper.idleFor(Duration.ofMillis(200))
        assertFalse(lifecycle.isPaying)
        assertNull(lifecycle.loopJob)
    }

    /** The main process passes on the host's ad-free count; the notice slides in over the game and is gone after ~4 s. */
    @Test
    fun adFreeNoticeSlidesInThenDetaches() {
        AdFreeCountUpdateCoroutine(app.packageName, "onAdFreeCountUpdateByGame", 3, app.packageName, null).invoke()
        val looper = shadowOf(Looper.getMainLooper())
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager)
        fun notice() = windows.views.filterIsInstance<RelativeLayout>().firstOrNull { it.getChildAt(0) is FloatNoticeView }
        for (i in 0 until 20) if (notice()?.let { (it.getChildAt(0) as FloatNoticeView).noticeLayout.visibility } != View.VISIBLE) looper.runOneTask()
        val layout = notice()!!
        assertEquals(View.VISIBLE, (layout.getChildAt(0) as FloatNoticeView).noticeLayout.visibility)
        assertEquals("3", layout.findViewById<TextView>(R.id.tv_notification_count)!!.text.toString().filter { it.isDigit() })
        looper.idleFor(Duration.ofSeconds(5))
        assertFalse(windows.views.contains(layout))
        assertEquals(0, layout.childCount)
    }
}
