package analytics.core

import app.net.LogUtil

object PandoraFlags {
    /**
     * Must be assigned before isHttp3Enabled is first read, or lateinit access throws.
     */
    lateinit var pandoraManager: PluginInfoStore

    val isHttp3Enabled by lazy {
        // Only the exact value "http3" enables it; without A/B tests there is no value to read.
        val enabled = runCatching {
            pandoraManager.getConfigValue("", "control_pandora_sdk_http_protocol") == "http3"
        }.getOrDefault(false)
        if (enabled && LogUtil.isDebugEnabled()) {
            LogUtil.logger.e(LogUtil.tag, "enableHttp3")
        }
        enabled
    }
}
