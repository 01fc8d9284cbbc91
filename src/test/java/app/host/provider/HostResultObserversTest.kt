/*
 * Checks how host answers reach the observers. For the age row, a host change makes the uri
 * observer read the row again, and only a 200 answer is passed to the callback. The login-guide
 * and real-name actions are invoked directly and hand on the host's int, string and long as a
 * Triple.
 */
package app.host.provider

import assist.provider.HostAssist
import com.meta.box.assist.HostRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HostResultObserversTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Ten rounds of idling the main looper and sleeping 30 ms, about 300 ms in all, leave time for
     * observer callbacks and work on other threads to finish.
     */
    private fun settle() {
        for (i in 0 until 10) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(30)
        }
    }

    /** A change of the host's age row reaches the callback with the new age; a failed answer does not. */
    @Test
    fun ageChangeIsReadAgainAndHandedOn() {
        val host = HostRig.install()
        val ages = mutableListOf<Int>()
        val uri = HostAssist.getAssistUri("realName/age")
        // The list is locked on each access because the callback may run on a thread other than
        // the test's.
        HostDataProvider.observeUri(app, "realName/age", uri, OpenUriAction(app, uri) { synchronized(ages) { ages += it } })
        host.put("realName/age", HostRig.result(200, argInt = 18))
        settle()
        // The 500 answer with age 7 is not passed on, so the list keeps only 18.
        host.put("realName/age", HostRig.result(500, argInt = 7))
        settle()
        assertEquals(listOf(18), synchronized(ages) { ages.toList() })
    }

    /** The login-guide and real-name observers ask the host again and pass its triple on. */
    @Test
    fun guideAndRealNameObserversPassTheHostTriple() {
        val host = HostRig.install()
        host.put("guideLogin", HostRig.result(200, argInt = 2, argStr = "NO_TIME", argLong = 1234L))
        host.put("realName", HostRig.result(200, argInt = 2, argStr = "FLEXIBLE", argLong = 99L))
        var guide: Triple<Int, String, Long>? = null
        var realName: Triple<Int, String, Long>? = null
        // Both actions are invoked directly and read the rows put above, so no change notification
        // is involved.
        LoginGuideResultObserver(7L, app, "com.game") { guide = it }.invoke()
        LaunchSessionAction(7L, app, "com.game") { realName = it }.invoke()
        assertEquals(Triple(2, "NO_TIME", 1234L), guide)
        assertEquals(Triple(2, "FLEXIBLE", 99L), realName)
    }
}
