package com.meta.box.assist

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import app.global.StartupHolder
import com.meta.box.function.assist.provider.DataProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): the app created from the manifest in the
 * main process, with the host stand-in com.meta.box installed, then the host's part of opening the
 * app: AssistActivity with the action type -Daction=N, what came back, and a screenshot of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssistStart {

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("cafe01"))
        pm.installPackage(PackageInfo().apply {
            packageName = "com.meta.box"
            signatures = arrayOf(Signature("cafe01"))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.meta.box"
                metaData = Bundle().apply {
                    putInt("host_version_code", 5400000)
                    putString("host_version_name", "5.40.0")
                }
            }
        })
        Robolectric.buildContentProvider(DataProvider::class.java).create(DataProvider.AUTHORITY)

        val startup = checkNotNull(StartupHolder.startup) { "startup has not been started" }
        println("app: ${app.javaClass.name} ${startup.versionName} (${startup.versionCode}) ${startup.buildAbi}")
        println("process: ${startup.processName} type ${startup.processType}")
        println("startup events: ${startup.startupStates}")
        println("projects: ${startup.projects.map { it.name }}")
        println("markers: ${File(app.filesDir, "d_meta_startup_info").list()?.sorted()}")
        println("koin started: ${GlobalContext.getOrNull() != null}")

        val activityClass = runCatching {
            Class.forName("com.meta.box.assist.function.bridge.AssistActivity") as Class<out Activity>
        }.getOrElse {
            println("AssistActivity is not in the build yet")
            return
        }
        val intent = Intent(app, activityClass)
        System.getProperty("action")?.let { intent.putExtra("metaapp_act_action_type_key", it.toInt()) }
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        val shadow = shadowOf(activity)
        println("activity: finishing ${activity.isFinishing}, result ${shadow.resultCode} ${shadow.resultIntent?.extras}")
        val view = activity.window.decorView
        if (view.width > 0 && view.height > 0) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/assist-start.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $png")
        }
    }
}
