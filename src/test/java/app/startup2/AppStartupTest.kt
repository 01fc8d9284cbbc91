/*
 * Checks the startup events that AppStartup works out from the marker files under
 * filesDir/d_meta_startup_info, and the process type it takes from the process name. A fresh
 * install writes three marker names. Older markers lead to update and ABI-change events, and an
 * empty directory leads to ERROR. After the virtual-app project runs and rewrites the markers, the
 * next start reports only Open.
 */
package app.startup2

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process
import org.robolectric.RuntimeEnvironment
import app.global.StartupHolder
import app.launch.ContextRunner
import app.tasks.StartupTask
import app.startup.StartupEvent
import assist.ExecutorTypes
import com.meta.box.assist.AssistApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class AppStartupTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every access builds a new File for the marker directory.
     */
    private val markers get() = File(app.filesDir, "d_meta_startup_info")

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Registers a running process with this pid under the given name, so AppStartup sees itself as
     * that process, then reads the states that startup stored in StartupHolder.
     */
    private fun restart(processName: String = app.packageName): Set<StartupEvent> {
        val info = ActivityManager.RunningAppProcessInfo(processName, Process.myPid(), null)
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(info))
        AppStartup(app).startup()
        return StartupHolder.startup!!.startupStates
    }

    @Test
    fun freshInstallWritesMarkersAndSecondStartSeesNoChange() {
        assertTrue(app is AssistApp)
        // These states come from the app's own start under Robolectric, before any restart in the
        // test.
        assertEquals(setOf(StartupEvent.Open, StartupEvent.FirstOpen), StartupHolder.startup!!.startupStates)
        assertEquals(ExecutorTypes.MAIN, StartupHolder.startup!!.processType)
        assertEquals(
            setOf("bt-2024_09_24_19_01", "vnvc-2.64.0.1#####2640001", "ba-armeabi-v7a"),
            markers.list()!!.toSet()
        )
        assertTrue(File(app.filesDir, "mmkv").isDirectory)
        // The second start finds the markers written by the first, so only Open remains.
        assertEquals(setOf(StartupEvent.Open), restart())
    }

    @Test
    fun updateOverOlderMarkersAndAbiChange() {
        markers.deleteRecursively()
        markers.mkdirs()
        // All three marker names differ from this build's, and the result shows both an update
        // event and an ABI-change event.
        listOf("bt-2024_01_01_00_00", "vnvc-2.63.0.1#####2630001", "ba-arm64-v8a").forEach { File(markers, it).createNewFile() }
        assertEquals(
            setOf(StartupEvent.Open, StartupEvent.UpdateFirstOpen, StartupEvent.AbiChangedFirstOpen),
            restart()
        )
        // onCreate's project rewrites the markers for this version, so the next start sees no change.
        ContextRunner.runIn(EmptyCoroutineContext, StartupTask(StartupProjects.virtualAppProject, null))
        assertEquals(
            setOf("bt-2024_09_24_19_01", "vnvc-2.64.0.1#####2640001", "ba-armeabi-v7a"),
            markers.list()!!.toSet()
        )
        assertEquals(setOf(StartupEvent.Open), restart())
    }

    @Test
    fun emptyMarkerDirectoryIsError() {
        markers.deleteRecursively()
        markers.mkdirs()
        // A marker directory that exists but is empty gives ERROR along with Open.
        assertEquals(setOf(StartupEvent.Open, StartupEvent.ERROR), restart())
    }

    @Test
    fun processTypes() {
        val pkg = app.packageName
        // A name with a suffix not listed here, such as ":m", maps to OTHER, and the bare package
        // maps to MAIN.
        mapOf(
            "$pkg:x" to ExecutorTypes.X, "$pkg:auto_test" to ExecutorTypes.AUTO_TEST,
            "$pkg:p3" to ExecutorTypes.P, "$pkg:m" to ExecutorTypes.OTHER, pkg to ExecutorTypes.MAIN
        ).forEach { (name, type) ->
            restart(name)
            assertEquals(name, type, StartupHolder.startup!!.processType)
            ContextRunner.runIn(EmptyCoroutineContext, StartupTask(StartupProjects.virtualAppProject, null))
        }
    }
}
