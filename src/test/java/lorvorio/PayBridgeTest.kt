package lorvorio

import activity.GameRig
import analytics.core.PandoraRig
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.assist.ipc.HostCalls
import app.assist.ipc.HostCalls.call
import app.callback.IInvoker
import com.meta.box.assist.R
import com.meta.box.assist.ui.floatingball.FloatNoticeView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The pay bridge of a game the engine launched: the reflection entries, the recharge loop, the ad-free notice. */
@RunWith(RobolectricTestRunner::class)
class PayBridgeTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    /** Both reflection entries of game SDKs pay through the game's pay-init broadcast; the discount price is the one paid. */
    @Test
    fun reflectionPayEntriesReachTheHost() {
        val rig = GameRig(app)
        rig.launch("com.game.pay", 301L)
        com.meta.purchase.PurchaseReflectionStub.pay(mapOf("productId" to "p1", "productName" to "coins", "originPrice" to 600, "discountPrice" to 480))
        com.meta.box.purchase.PurchaseReflectionStub.pay("p2", 300)
        PandoraRig.await { rig.hostMessages("payV1").size == 2 }
        val requests = rig.hostMessages("payV1").map { JSONObject(it.second!!.getString("metaapp_assist_extras_key")!!) }
        assertEquals(setOf("p1 480", "p2 300"), requests.map { it.getString("pCode") + " " + it.getInt("pPrice") }.toSet())
    }

    /** The host keeps a pay open and asks for the loop; it polls loopQueryPay until the host reports the order paid. */
    @Test
    fun rechargeLoopPollsTheHostUntilTheOrderIsPaid() {
        val rig = GameRig(app)
        rig.hostServer.open = true
        rig.launch("com.game.pay", 301L)
        com.meta.box.purchase.PurchaseReflectionStub.pay("g1", 600)
        PandoraRig.await { rig.hostMessages("payV1").isNotEmpty() }
        val invoker = IInvoker.InvokerStub.asInterface(rig.hostMessages("payV1").single().second!!.getBinder("metaapp_assist_binder_key"))
        invoker.onInvoke("rechargeLoop", 1, "order9", Bundle().apply { putLong("interval", 100L); putString("cpOrderId", "cp9") })
        val looper = shadowOf(Looper.getMainLooper())
        fun polls() = synchronized(rig.host.queried) { rig.host.queried.count { it == "/loopQueryPay" } }
        looper.idleFor(Duration.ofMillis(350))
        assertEquals(3, polls())
        rig.answer("loopQueryPay", 200, 0, "", 0L)
        rig.settle()
        looper.idleFor(Duration.ofMillis(200))
        val paid = polls()
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(paid, polls())
    }

    /** The host reports the game's ad-free count to the app; the notice slides in over the game and is gone after ~4 s. */
    @Test
    fun adFreeNoticeSlidesInThenDetaches() {
        val rig = GameRig(app)
        val game = rig.launch("com.game.pay", 301L).get()
        HostCalls.client().call(22) { writeString("onAdFreeCountUpdateByGame"); writeInt(3); writeString("com.game.pay"); writeInt(0) }
        val windows = Shadow.extract<ShadowWindowManagerImpl>(game.windowManager)
        fun notice() = windows.views.filterIsInstance<RelativeLayout>().firstOrNull { it.getChildAt(0) is FloatNoticeView }
        fun shown() = notice()?.let { (it.getChildAt(0) as FloatNoticeView).noticeLayout.visibility } == View.VISIBLE
        // the slide-in runs step by step: the clock moves to each task in turn (idling would run the 4 s as well)
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (!shown() && System.currentTimeMillis() < end) if (looper.nextScheduledTaskTime == Duration.ZERO) Thread.sleep(10) else looper.runOneTask()
        val layout = notice()!!
        assertEquals(View.VISIBLE, (layout.getChildAt(0) as FloatNoticeView).noticeLayout.visibility)
        assertEquals("3", layout.findViewById<TextView>(R.id.tv_notification_count)!!.text.toString().filter { it.isDigit() })
        looper.idleFor(Duration.ofSeconds(5))
        assertFalse(windows.views.contains(layout))
        assertEquals(0, layout.childCount)
    }
}
