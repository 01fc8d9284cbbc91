package app.download

import analytics.core.PandoraRig
import app.host.provider.HostDataProvider
import app.kvstore.KvStores
import com.meta.box.assist.HostRig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A host account without the ad-free column: the start's account observer has the pass fetched from the API server. */
@RunWith(RobolectricTestRunner::class)
class AdFreePassTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() {
            PandoraRig.serve()
            PandoraRig.server.handle("/member/v2/config/ad/pass") { arrayOf(200, """{"code":200,"message":"","data":{"type":0,"count":3}}""") }
        }
    }

    @Test
    fun passFetchedWhenTheHostGivesNoAdFreeColumn() {
        HostRig.install().put("account", HostRig.account {
            put("uuid", "u-9"); put("isBindIdCard", true); put("isOpenAdFreeToggle", true); remove("isUnlimitedAdFree")
        })
        // What the start's AccountInitAction does once the host is there.
        HostDataProvider.registerAccountObserver(RuntimeEnvironment.getApplication(), true)
        assertTrue(PandoraRig.await { GlobalContext.get().get<KvStores>().idStore.isUnlimitedAdFree })
        assertEquals(1, PandoraRig.server.requests("/member/v2/config/ad/pass").size)
    }
}
