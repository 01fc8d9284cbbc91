/*
 * Installs PluginAttachCallback as the plugin Application creator and initializes PluginBootstrap
 * only if it is not already loaded. It sets up plugin-process state when the process type is P and
 * starts VirtualAppCreateJob in the background.
 */
package app.startup2

import app.core.VirtualCore
import plugin.PluginBootstrap
import host.AppHost
import com.meta.p4n.tags.enums.initialize.ProcessType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Application onCreate 早期执行初始化行为:
 * 注册插件 Application 的创建回调, 必要时初始化插件, 并在后台启动 [VirtualAppCreateJob].
 * */
class VirtualAppInit(private val project: AppHost) : () -> Unit {
    override fun invoke() {
        VirtualCore.applicationCreator = PluginAttachCallback
        if (PluginBootstrap.loaded.not()) {
            PluginBootstrap.initialize()
        }
        if (VirtualCore.getProcessType() == ProcessType.P) {
            VirtualCore.initPluginProcess()
        }
        // The job runs in GlobalScope, so it is tied to no lifecycle, and nothing here cancels it.
        GlobalScope.launch(Dispatchers.Default) { VirtualAppCreateJob(project).run() }
    }
}
