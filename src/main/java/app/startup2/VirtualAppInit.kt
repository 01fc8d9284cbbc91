package app.startup2

import app.core.VirtualCore
import plugin.PluginBootstrap
import app.plugin.PluginInitializer
import app.project.Project
import com.meta.p4n.tags.enums.initialize.ProcessType
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Application onCreate 早期执行初始化行为:
 * 注册插件 Application 的创建回调, 必要时初始化插件, 并在后台启动 [VirtualAppCreateJob].
 * */
class VirtualAppInit(private val project: Project) : () -> Unit {
    override fun invoke() {
        // Set first, ahead of the plugin initialization below.
        VirtualCore.applicationCreator = PluginAttachCallback
        if (PluginBootstrap.isReady().not()) {
            PluginInitializer.initialize()
        }
        if (VirtualCore.getProcessType() == ProcessType.P) {
            VirtualCore.initPluginProcess()
        }
        // Runs in the background; invoke does not wait for the job or its 2 s delay.
        GlobalScope.launch(o7.l0_2.a) { VirtualAppCreateJob(project).run() }
    }
}
