package analytics.core

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Build
import androidx.core.content.ContextCompat
import app.event.BatchLooperCoroutine
import app.event.EventWrapper
import app.event.OtherProcessEventSender
import app.event.PartialFlushCoroutine
import app.event.PushLogStatisticsLooper
import app.event.SendActivationIfNeed
import app.event.SendAppLaunchIfNeed
import app.lifecycle.log.LifecycleLogger
import app.net.LogUtil
import com.meta.pandora.data.entity.Event
import com.meta.pandora.data.entity.Params
import crash.CrashReporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
object Pandora {

    lateinit var globalConfigRepo: CrashReporter

    lateinit var configStore: OtherProcessEventSender

    lateinit var context: Application
    lateinit var config: LifecycleLogger

    lateinit var globalConfig: PandoraConfig

    val manager = PandoraManager()
    var enabled: Boolean = false

    var started = false

    fun getValue(kind: Any?, name: String): Any? {
        return manager.getAbTestValue(kind, name)
    }

    /**
     * 构建事件（未发送），用于其他需要处理的场景
     */
    fun createEventRecord(event: Event): EventWrapper {
        val data = manager.buildEventData(event, Params(event.kind))
        return EventWrapper(data, manager.eventChannel, manager)
    }

    fun tryInit() {
        // Marked started before checking enabled or the config, so a later call never retries,
        // even when the config check below fails.
        if (started) return
        started = true
        // Only this branch starts the sending loops and the network listener; otherwise only
        // monitoring and OtherProcessInitJob run.
        if (enabled) {
            val startTime = System.currentTimeMillis()
            // With an invalid config nothing is launched and onInitFinished is not called.
            if (manager.isConfigValid(manager.config)) {
                manager.launch { manager.configRepository.fetchConfig() }
                if (manager.config.conditionalInitEnabled) {
                    manager.launch(block = ConditionalInitJob(manager))
                }
                if (manager.config.monitorEnabled) {
                    manager.monitorHandler.start()
                }
                val internalEventSender = manager.internalEventSender
                val configRepository = manager.configRepository
                val eventDataDao = manager.eventDataDao
                val internalScope = internalEventSender.scope
                internalScope.launch(block = SendAppLaunchIfNeed(internalEventSender))
                internalScope.launch(block = SendActivationIfNeed(internalEventSender))
                internalScope.launch(
                    block = PushLogStatisticsLooper(eventDataDao, internalEventSender, configRepository)
                )
                manager.launch(block = ConsumeEventJob(manager))
                manager.launch(block = ConsumeEventBatchJob(manager))
                manager.launch(block = CollectMonitorJob(manager))
                val eventSender = manager.eventSender
                if (LogUtil.isDebugEnabled()) {
                    LogUtil.d(LogUtil.TAG, "start batch send looper")
                }
                eventSender.launch(block = BatchLooperCoroutine(eventSender))
                eventSender.launch(block = PartialFlushCoroutine(eventSender))
                // Duration is measured from startTime, taken at the start of this branch.
                manager.onInitFinished(startTime)

                // 仅在初始化成功后监听网络变化
                MainScope().launch(Dispatchers.IO) {
                    // Registering a network callback without ACCESS_NETWORK_STATE throws
                    // SecurityException, so registration is skipped when the permission is not
                    // granted.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        if (LogUtil.isDebugEnabled()) {
                            LogUtil.d(LogUtil.TAG, "register network change listener")
                        }
                        val connectivityManager =
                            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val networkListener = NetworkChangeListener()
                        try {
                            // registerDefaultNetworkCallback exists from API 24. Older devices use
                            // an empty request, which can report networks other than the default
                            // one.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                connectivityManager.registerDefaultNetworkCallback(networkListener)
                            } else {
                                connectivityManager.registerNetworkCallback(
                                    NetworkRequest.Builder().build(),
                                    networkListener
                                )
                            }
                        } catch (e: Exception) {
                            // Registration failures are swallowed and logged only when debug
                            // logging is on.
                            if (LogUtil.isDebugEnabled()) {
                                LogUtil.e(LogUtil.TAG, e.toString())
                            }
                        }
                    }
                }
            }
        } else {
            val startTime = System.currentTimeMillis()
            if (manager.isConfigValid(manager.config)) {
                if (manager.config.monitorEnabled) {
                    manager.monitorHandler.start()
                }
                manager.launch(block = OtherProcessInitJob(manager))
                manager.onInitFinished(startTime)
            }
        }
    }
}
