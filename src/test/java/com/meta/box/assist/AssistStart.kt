package com.meta.box.assist

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import analytics.core.PandoraRig
import app.global.StartupHolder
import app.host.provider.HostDataProvider
import com.meta.box.assist.function.bridge.AssistActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The README's start command (not part of the test run): the app created from the manifest in the
 * main process, with the server stand-in running and the host stand-in com.meta.box installed before it (HostFirst), and
 * what its startup read from the host; then the host's part of opening the app: AssistActivity with the action type
 * -Daction=N (2, the developer screen, by default), what came back,
 * and a screenshot of the top activity (drawn with -Drobolectric.graphicsMode=NATIVE, whose native library
 * Robolectric ships for x86-64 Linux, not for Arm Linux).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostFirst::class])
class AssistStart {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()

        val startup = checkNotNull(StartupHolder.startup) { "startup has not been started" }
        println("app: ${app.javaClass.name} ${startup.versionName} (${startup.versionCode}) ${startup.buildAbi}")
        println("process: ${startup.processName} type ${startup.processType}")
        println("startup events: ${startup.startupStates}")
        println("projects: ${startup.projects.map { it.name }}")
        println("markers: ${File(app.filesDir, "d_meta_startup_info").list()?.sorted()}")
        val buildConfig = HostDataProvider.getBuildConfigData()
        println("host read: build config ${buildConfig.envType} ${buildConfig.metaVersionName} (${buildConfig.metaVersionCode}), " +
            "device ${HostDataProvider.getDeviceData().onlyId}, account ${HostDataProvider.getAccountData().uuid}")
        println("koin started: ${GlobalContext.getOrNull() != null}")
        println("server stand-in: ${PandoraRig.server.address()}, requests so far: ${PandoraRig.server.requests("/").map { it.path }.distinct()}")

        val intent = Intent(app, AssistActivity::class.java)
        intent.putExtra("metaapp_act_action_type_key", (System.getProperty("action") ?: "2").toInt())
        val activity = Robolectric.buildActivity(AssistActivity::class.java, intent).setup().get()
        val shadow = shadowOf(activity)
        println("activity: finishing ${activity.isFinishing}, result ${shadow.resultCode} ${shadow.resultIntent?.extras}")
        // The activity that it started in this app, if any, is brought up as Android would: it is the top one.
        val next = shadowOf(app).nextStartedActivity
        println("started: ${next?.component?.className}")
        @Suppress("UNCHECKED_CAST")
        val top = next?.component?.takeIf { it.packageName == app.packageName }?.let {
            Robolectric.buildActivity(Class.forName(it.className) as Class<out Activity>, next).setup().get()
        } ?: activity
        val view = top.window.decorView
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE" && view.width > 0 && view.height > 0) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/assist-start.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $png")
        }
    }
}
