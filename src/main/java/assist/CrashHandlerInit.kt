/*
 * Sets up process-wide crash reporting and exposes the shared DeviceInfo. commonParams resolves
 * DeviceInfo from Koin on first access, so GlobalKoinHolder must hold a started application by
 * then. initCrashHandler installs a CrashReporter as the global config repo only when none is
 * registered. It then attaches a page log writer and an enricher that tags every crash event and
 * logs it.
 */
package assist

import android.app.Application
import analytics.core.PageLogParamsWriter
import analytics.core.Pandora2
import analytics.core.ProcessType
import app.di.DeviceInfo
import app.net.Logger
import app.net.LogUtil
import app.di.GlobalKoinHolder
import crash.CrashEventParams
import crash.CrashReporter

object CrashHandlerInit {

    /**
     * With Kotlin's default lazy, an exception from the initializer is not cached, so a later read
     * tries the Koin lookup again.
     */
    val commonParams by lazy {
        CommonParamsInitializer.invoke()
    }

    object CommonParamsInitializer : Function0<DeviceInfo> {

        override fun invoke(): DeviceInfo {
            val koinApplication = GlobalKoinHolder.koinApplication ?: throw IllegalStateException(
                "KoinApplication has not been started"
            )
            return koinApplication.koin.get<DeviceInfo>()
        }
    }

    fun initCrashHandler(
        app: Application,
    ) {
        class CrashParamsEnricher(private val app: Application) : (ProcessType, CrashEventParams) -> Unit {
            override fun invoke(type: ProcessType, eventParam: CrashEventParams) {
                eventParam.realPut("packageName", app.packageName)
                eventParam.put("abi", AssistCallHandler.abi32)
                Logger.error(
                    "%s %s %s %s",
                    eventParam.get("processName"),
                    type.name,
                    " duration:--  ",
                    eventParam.get("errorStack"),
                )
            }
        }

        // An existing repo makes repeat calls a no-op, so callbacks are never added twice.
        if (Pandora2.getGlobalConfigRepo() != null) {
            if (LogUtil.isDebugEnabled()) {
                LogUtil.getLogger().debug(LogUtil.TAG, "already enable CrashHandler")
            }
        } else {
            if (LogUtil.isDebugEnabled()) {
                LogUtil.getLogger().error(LogUtil.TAG, "enable CrashHandler")
            }
            Pandora2.setGlobalConfigRepo(
                CrashReporter(
                    app, Pandora2.getGlobalConfig().getProcessType()
                ).apply {
                    callbacks.add(PageLogParamsWriter)
                }
            )
            // The !! relies on the repo set just above; the enricher is appended after
            // PageLogParamsWriter.
            Pandora2.getGlobalConfigRepo()!!.callbacks.add(
                CrashParamsEnricher(app)
            )
        }
    }
}
