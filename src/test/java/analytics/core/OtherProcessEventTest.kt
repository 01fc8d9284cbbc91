/*
 * Plays the part of a second process. An event built by the core is sent through
 * OtherProcessEventSender and must land in the main process's event table. An A/B read is asked of
 * PandoraContentProvider by call, and once the holder has loaded its tests, the provider answers
 * with the served value of flag_x, not the default packed into the question.
 */
package analytics.core

import android.os.Bundle
import app.event.OtherProcessEventSender
import app.net.JsonUtils
import com.meta.pandora.data.entity.AbTestResult
import com.meta.pandora.data.entity.Event
import com.meta.pandora.data.entity.Params
import com.meta.pandora.function.event.PandoraContentProvider
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Events and A/B reads from another process reach the main process through its provider. */
@RunWith(RobolectricTestRunner::class)
class OtherProcessEventTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    @Test
    fun eventAndAbValueCrossTheProvider() {
        val app = RuntimeEnvironment.getApplication()
        val core = PandoraRig.start(app)
        // Registering the provider under the app's package plus .pandora gives calls to that
        // authority a live provider.
        val provider = Robolectric.setupContentProvider(PandoraContentProvider::class.java, "${app.packageName}.pandora")

        val event = core.buildEventData(Event("from_other", ""), Params("from_other").apply { put("mark", "op1") })
        OtherProcessEventSender(app).send(event)
        assertTrue(PandoraRig.await { core.eventDataDao.getEventDataList(1000).any { "\"mark\":\"op1\"" in it.params.orEmpty() } })

        assertTrue(PandoraRig.await { core.abTestManager!!.abTestHolder.abTests.containsKey("flag_x") })
        // The question and the answer cross in a Bundle as AbTestResult JSON under event_value,
        // with "off" as the default.
        val ask = JsonUtils.json.encodeToString(AbTestResult.serializer(), AbTestResult("flag_x", JsonPrimitive("off"), 0))
        val answer = provider.call("method_abtest", null, Bundle().apply { putString("event_value", ask) })
        val result = JsonUtils.json.decodeFromString(AbTestResult.serializer(), answer!!.getString("event_value")!!)
        assertEquals("on", result.value.content)
    }
}
