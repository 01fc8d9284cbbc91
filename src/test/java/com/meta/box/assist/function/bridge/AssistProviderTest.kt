/*
 * Checks under Robolectric that, after HostRig.install(), the assist provider answers a
 * "getClient" call with a true status flag and a binder whose interface descriptor names
 * IAssistService. An unknown method must not report success.
 */
package com.meta.box.assist.function.bridge

import android.net.Uri
import com.meta.box.assist.HostRig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host asks the started app's provider for the IAssistService binder that the start (ProcessInitAction) set. */
@RunWith(RobolectricTestRunner::class)
class AssistProviderTest {
    @Test
    fun getClientReturnsTheBinder() {
        val app = RuntimeEnvironment.getApplication()
        HostRig.install()
        val uri = Uri.parse("content://com.meta.box.assist64.provider.assist")

        val result = app.contentResolver.call(uri, "getClient", null, null)!!

        assertTrue(result.getBoolean("metaapp_provider_result_status_key"))
        assertEquals("com.meta.box.assist.library.service.IAssistService",
            result.getBinder("metaapp_assist_binder_key")!!.interfaceDescriptor)
        // An unknown method may return null or a bundle. Either way the status read falls back to
        // false, so this assertion holds in both cases.
        assertFalse(app.contentResolver.call(uri, "noSuchMethod", null, null)?.getBoolean("metaapp_provider_result_status_key") ?: false)
    }
}
