/*
 * Checks that ToastUtils.showToast drops an empty message and shows a toast at once on the main
 * thread. From another thread it only posts the toast, which appears after the main looper runs.
 */
package app.util2

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToastUtilsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun showsMessageOnMainThreadAndPostsFromOthers() {
        ToastUtils.showToast(app, "")
        assertNull(ShadowToast.getLatestToast())
        ToastUtils.showToast(app, "saved")
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
        // After the worker joins, the latest toast is still "saved". The worker's toast waits in
        // the main looper's queue until idle() runs it.
        val worker = Thread { ToastUtils.showToast(app, "from worker") }
        worker.start()
        worker.join()
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("from worker", ShadowToast.getTextOfLatestToast())
    }
}
