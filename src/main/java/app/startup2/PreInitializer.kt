/*
 * Classifies the current process by comparing its name with the package name. It then publishes
 * that type, the application, handlers and build info on the KernelHolder and AppInfo singletons,
 * before loading package metadata and the APK location. KernelHolder.processType must be set
 * before the AppInfo block, which copies it. AppInfo.context must be set before dataFile is
 * derived from it. An empty process name aborts with an IllegalStateException.
 */
package app.startup2

import android.content.pm.PackageManager
import android.os.Bundle
import com.meta.box.assist.BuildConfig
import com.meta.p4n.delegate.ValueGet
import com.meta.p4n.tags.enums.initialize.ProcessType
import app.runtime.AutoTestState
import app.runtime.DevEnvLabel
import host.AppHost
import java.io.File
import java.util.regex.Pattern
import kernel.KernelCallbacks
import brilaria.delegate.KernelHolder
import kernelevent.EventType
import plugin.AppInfo
import plugin.AssetsCoreInfo
import app.net.Logger
import app.startup.StartupEvent

/**
 * 预初始化逻辑，会初始化一些内核的必要信息，例如 App 内核基本上下文信息
 */
internal class PreInitializer(private val host: AppHost) : () -> Unit {
    override fun invoke() {

        val application = host.application
        val processName = host.startup.processName
        val versionName = BuildConfig.META_VERSION_NAME
        // True only on the first launch after an ABI change; it is later narrowed to the H
        // process.
        val abiChangedFirstOpen = host.startup.startupStates.contains(StartupEvent.AbiChangedFirstOpen)
        val valueGetHandler = ValueGetHandler(DevEnvLabel())
        val envInitHandler = EnvInitHandler(AutoTestState(host.application))
        val pandoraToggleGetter = DefaultValueGetter
        KernelHolder.processName = processName
        KernelHolder.application = application
        val baseContext = application.baseContext
        val packageName = baseContext.packageName
        var processType: ProcessType? = null
        // With package a.b: a.b gives H, a.b:x gives X, a.b:m gives M, a.b:auto_test gives AUTO,
        // a.b:p3 gives P, and a.b:svc gives O.
        if (processName.isNotEmpty()) {
            processType = if (processName == packageName) {
                ProcessType.H
            } else if (processName == "$packageName:x") {
                ProcessType.X
            } else if (processName == "$packageName:m") {
                ProcessType.M
            } else if (processName == "$packageName:auto_test") {
                ProcessType.AUTO
            } else {
                // matches() requires the whole name to fit the pattern, so a.b:p12 is P while
                // a.b:p12x is O.
                val pattern = Pattern.compile("$packageName:p\\d+")
                val matcher = pattern.matcher(processName)
                if (matcher.matches()) ProcessType.P else ProcessType.O
            }
        }
        // Reachable only when processName is empty, since every non-empty name gets a type above.
        if (processType == null) {
            throw IllegalStateException("finally init process type failed")
        }
        KernelHolder.processType = processType
        // The ABI flag is kept only for the H process; every other process sees false.
        KernelHolder.abiChangedFirstOpen = abiChangedFirstOpen && KernelHolder.processType == ProcessType.H
        val assetsCoreInfo = AssetsCoreInfo()
        val kernelCallbacks = KernelCallbacks()
        run {
            val currentProcessType = KernelHolder.processType
            AppInfo.debug = false
            AppInfo.pandoraToggleGetter = pandoraToggleGetter
            AppInfo.context = application.baseContext
            AppInfo.application = application
            AppInfo.processType = currentProcessType
            AppInfo.processName = processName
            AppInfo.abi = "armeabi-v7a"
            AppInfo.envInitHandler = envInitHandler
            AppInfo.versionName = versionName
            AppInfo.assetsCoreInfo = assetsCoreInfo
            AppInfo.callbacks = kernelCallbacks
            AppInfo.valueGetHandler = valueGetHandler
            ValueGet.DEBUG = AppInfo.debug
        }
        val appPackageName = application.packageName
        val packageManager = application.packageManager
        // This lookup is not wrapped in try, so a missing package or a null applicationInfo throws
        // here.
        val applicationInfo = packageManager.getPackageInfo(appPackageName, 0).applicationInfo!!
        var metaData: Bundle
        // A failure here, including a null metaData, falls back to an empty Bundle instead of
        // aborting.
        try {
            metaData = packageManager.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA).metaData!!
        } catch (e: Throwable) {
            e.printStackTrace()
            metaData = Bundle()
        }
        AppInfo.metaData = metaData
        // Prefers publicSourceDir and falls back to sourceDir when it is null.
        AppInfo.apkFile = if (applicationInfo.publicSourceDir != null) File(applicationInfo.publicSourceDir) else File(applicationInfo.sourceDir)
        AppInfo.dataFile = File(AppInfo.context.applicationInfo.dataDir, "p4n.c2e.v0")
        EventType.register(EventType.forType(EventType.DEFAULT))
        Logger.d("preInit processType:${KernelHolder.processType}, processName:${processName}")
    }
}
