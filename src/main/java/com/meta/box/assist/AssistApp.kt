/*
 * Starts the app's startup sequence during attachBaseContext, then runs a startup task from
 * onCreate. On Android 11 preview builds the super call is skipped: the ActivityThread is resolved
 * once by reflection and cached in SdkConfig, its mInitialApplication is pointed at this app, and
 * mBase is set directly. Any exception on that path is swallowed, yet AppStartup still starts.
 * onCreate throws IllegalStateException if StartupHolder.startup is still null by then.
 */
package com.meta.box.assist

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import app.launch.ContextRunner
import app.global.StartupHolder
import app.startup2.AppStartup
import app.tasks.StartupTask
import app.util2.SdkConfig
import kotlin.coroutines.EmptyCoroutineContext
import timber.log.Timber

class AssistApp: Application() {

    /**
     * 应用启动生命周期控制器
     * */
    lateinit var applicationLifecycle: AppStartup

    override fun attachBaseContext(base: Context) {
        // Only API 30 with a nonzero preview SDK level takes the reflective path.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R && Build.VERSION.PREVIEW_SDK_INT != 0) {
            try {
                // Resolve the current ActivityThread once and cache it
                if (SdkConfig.activityThread == null) {
                    try {
                        if (SdkConfig.activityThreadClass == null) {
                            try {
                                SdkConfig.activityThreadClass = Class.forName("android.app.ActivityThread")
                            } catch (e: Throwable) {
                                Timber.e(e)
                            }
                        }
                        // If the class lookup failed, the !! throws and the catch below leaves
                        // activityThread null.
                        SdkConfig.activityThread = SdkConfig.activityThreadClass!!
                            .getDeclaredMethod("currentActivityThread").invoke(null)
                    } catch (e: Throwable) {
                        Timber.e(e)
                    }
                }
                val activityThread = SdkConfig.activityThread
                // A null activityThread makes this throw, and the empty catch skips the remaining
                // field writes.
                val mInitialApplication =
                    activityThread!!.javaClass.getDeclaredField("mInitialApplication")
                mInitialApplication.isAccessible = true
                mInitialApplication.set(activityThread, this)

                val mBase = ContextWrapper::class.java.getDeclaredField("mBase")
                mBase.isAccessible = true
                // Sets the base context in place of super.attachBaseContext.
                mBase.set(this, base)
            } catch (e: Exception) {
            }
        } else {
            super.attachBaseContext(base)
        }
        // Runs on both paths, after the base context is attached.
        applicationLifecycle = AppStartup(this)
        applicationLifecycle.startup()
    }

    override fun onCreate() {
        super.onCreate()
        // Reading the lateinit property fails if attachBaseContext never initialised it
        applicationLifecycle
        val tag = "onCreate"
        val startup = StartupHolder.startup
            ?: throw IllegalStateException("startup has not been started")
        // Looks up the project registered under "onCreate" and runs a StartupTask for it in an
        // empty coroutine context.
        val application = startup.findProject(tag)
        val task = StartupTask(application, null).also {
            ContextRunner.runIn(EmptyCoroutineContext, it)
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        // Reading the lateinit property fails if attachBaseContext never initialised it
        applicationLifecycle
    }
}
