package lorvorio

import activity.IntermodalLifecycle
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import assist.provider.HostAssist
import com.meta.box.assist.HostRig
import com.meta.box.assist.function.ipc.MainProcessProvider
import com.meta.box.function.assist.bridge.HostMainServer
import com.meta.box.function.assist.provider.DataProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** A game's process with the pay bridge up: the host installed, its server linked, the game's activity started. */
class PayRig {
    val app = RuntimeEnvironment.getApplication()
    val server = HostMainServer()
    /** The pay results the game heard. */
    val heard = ArrayList<Intent>()
    lateinit var host: DataProvider
    lateinit var lifecycle: IntermodalLifecycle
    lateinit var activity: Activity

    fun start() {
        host = HostRig.install()
        Robolectric.setupContentProvider(MainProcessProvider::class.java, "com.meta.box.assist64.provider.mainprocess")
        // The host's server as BridgeHost links it (tryLinkMainProcessHostServer).
        val client = HostAssist.getClient()
        client.hostServers[1] = server to client.ProcessLink(1, "com.meta.box", true, 1, server).apply { link() }
        // What the dispatcher does in the game's process: the game's package runs there.
        lifecycle = IntermodalLifecycle(app).apply { gamePackage = app.packageName; processName = app.packageName }
        lifecycle.onApplicationCreated(app)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        lifecycle.startedActivity = activity
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heard += intent
            }
        }, IntentFilter(LorvoRio.payFinishNotifyAction))
    }

    fun settle(until: () -> Boolean) {
        for (i in 0 until 200) {
            ShadowLooper.idleMainLooper()
            if (until()) return
            Thread.sleep(10)
        }
    }

    fun row(code: Int, argInt: Int = 0) = ContentValues().apply {
        put("code", code); put("message", ""); put("argInt", argInt); put("argLong", 0L); put("argStr", ""); put("data", "")
    }
}
