/*
 * Installs a host with HostRig and checks both ends of the bridge. With a matching signature,
 * UpdateHostClientAction hands the host the same client the provider's binder holds.
 * checkConnectHostSuspend registers the host's download callback and server, a dispatched
 * launchGameStart reaches the host's server, and a binderDied on the link is followed by a new
 * connected link. With another signature the host gets no client and no server entry.
 */
package app.assist.bridge

import android.os.Bundle
import app.assist.ipc.HostCalls
import assist.AssistDownloadCallback
import assist.UpdateHostClientAction
import assist.provider.HostAssist
import com.meta.box.assist.HostRig
import com.meta.box.assist.function.bridge.AssistProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client pushed to the host behind HostValidator, and BridgeHost's links to the host's server and download callback. */
@RunWith(RobolectricTestRunner::class)
class BridgeHostTest {
    /**
     * A getter, so each use reads the binder current at that moment, which reset clears after each
     * test.
     */
    private val holder get() = (AssistProvider.binder as AssistDownloadCallback).client
    private val bridge get() = HostAssist.getClient()

    @After
    fun reset() = HostCalls.reset()

    @Test
    fun clientIsPushedAndTheHostLinkedAgainWhenItDies() {
        val host = HostRig.install()
        UpdateHostClientAction(holder).update()
        assertSame(holder.client, host.client)

        runBlocking { bridge.checkConnectHostSuspend() }
        // callbacks and hostServers are read while synchronized on the map itself.
        assertTrue(synchronized(bridge.callbacks) { bridge.callbacks.values.any { it?.first?.asBinder() === host.downloadCallback } })
        bridge.dispatchOnHostMainProcess("launchGameStart", Bundle().apply { putString("metaapp_assist_pkg_key", "com.test.game") })
        assertTrue(HostCalls.await { host.server.messages.any { it.first == "launchGameStart" } })

        val link = synchronized(bridge.hostServers) { bridge.hostServers.values.single { it?.first?.asBinder() === host.server }!!.second!! }
        // The new link must be a different object from the one that died, and it must be
        // connected.
        link.binderDied()
        assertTrue(HostCalls.await {
            synchronized(bridge.hostServers) { bridge.hostServers.values.any { it?.second !== link && it?.second?.connected == true } }
        })
    }

    @Test
    fun hostWithAnotherSignatureGetsNothing() {
        val host = HostRig.install(hostSignature = "beef02")
        UpdateHostClientAction(holder).update()
        assertNull(host.client)
        runBlocking { bridge.checkConnectHostSuspend() }
        assertTrue(synchronized(bridge.hostServers) { bridge.hostServers.values.none { it?.first?.asBinder() === host.server } })
    }
}
