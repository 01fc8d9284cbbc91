package analytics.core

import app.net.LogUtil
import b4.LazyFactory

object PandoraFlags {
    /**
     * Must be assigned before isHttp3Enabled is first read, or lateinit access throws.
     */
    lateinit var pandoraManager: PluginInfoStore

    val isHttp3Enabled by LazyFactory.create {
        // Only the exact value "http3" enables it.
        val enabled = pandoraManager.getConfigValue("", "control_pandora_sdk_http_protocol") == "http3"
        if (enabled && LogUtil.isDebugEnabled()) {
            LogUtil.logger.e(LogUtil.tag, "enableHttp3")
        }
        enabled
    }
}
