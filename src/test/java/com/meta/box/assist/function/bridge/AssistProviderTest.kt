package com.meta.box.assist.function.bridge

import android.net.Uri
import app.assist.GameDownloaderInteractorHolder
import assist.AssistCallHandler
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host asks the started app's provider for the IAssistService binder. */
@RunWith(RobolectricTestRunner::class)
class AssistProviderTest {
    @Test
    fun getClientReturnsTheBinder() {
        val app = RuntimeEnvironment.getApplication()
        // What the main process's start-up does (ProcessInitAction).
        val holder = GameDownloaderInteractorHolder(app, true, AssistCallHandler(app))
        AssistProvider.binder = holder.binder

        val result = app.contentResolver.call(Uri.parse("content://com.meta.box.assist64.provider.assist"), "getClient", null, null)!!

        assertTrue(result.getBoolean("metaapp_provider_result_status_key"))
        assertSame(holder.binder, result.getBinder("metaapp_assist_binder_key"))
    }
}
