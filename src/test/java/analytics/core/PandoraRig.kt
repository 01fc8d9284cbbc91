package analytics.core

import android.app.Application
import android.os.Looper
import com.meta.box.assist.AssistApp
import com.meta.box.assist.stub.server.LocalServer
import org.robolectric.Shadows.shadowOf

/**
 * The analytics server stand-in for the tests of the SDK that the started app wires (PandoraInitializer,
 * the crash handler, Pandora.tryInit): [serve] runs before the app starts (a test class's @BeforeClass).
 */
object PandoraRig {
    lateinit var server: LocalServer

    fun serve() {
        server = LocalServer.start(0)
        server.setConfig("sdk", """{"monitor":{"upload_interval":1000},"send_strategy":{"batch_size":30,"interval_ms":30000},"black_kind_list":["blocked_kind"],"specific_kind_list":["at_once_kind"]}""")
        server.setConfig("ab", """{"abtest_switch_parameter":{"flag_x":{"vid":"123","val":"on","is_new_member_day":false,"has_join":0}}}""")
        System.setProperty("assist.server", server.address())
    }

    /** The started app's SDK, once its config has come from the server (when a test class served one). */
    fun start(app: Application): AnalyticsCore {
        check(app is AssistApp && Pandora.started)
        if (::server.isInitialized) check(await { Pandora.core.configRepository.config != null })
        return Pandora.core
    }

    /** Waits up to timeoutMs for the condition, the main looper running meanwhile. */
    fun await(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return condition()
    }
}
