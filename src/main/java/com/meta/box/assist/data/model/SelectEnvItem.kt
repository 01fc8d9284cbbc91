/*
 * Holds one environment row for the developer list: a fixed display label, the current DevEnvType
 * and its value, typed Env unless overridden.
 */
package com.meta.box.assist.data.model

data class SelectEnvItem(
    val name: String,
    val curEnvType: DevEnvType,
    val value: String,
    override val devItemType: DevItemType = DevItemType.Env
) : DeveloperItem(devItemType) {
    /**
     * Each factory fixes the label, so callers pass only the type and the value.
     */
    companion object {
        fun GlobalEnv(curEnvType: DevEnvType, value: String) = SelectEnvItem("全局环境", curEnvType, value)

        fun BaseUrlEnv(curEnvType: DevEnvType, value: String) = SelectEnvItem("BaseUrl域名", curEnvType, value)

        fun ModAdDexEnv(curEnvType: DevEnvType, value: String) =
            SelectEnvItem("下载Mod广告dex环境", curEnvType, value)

        fun PandoraEnv(curEnvType: DevEnvType, value: String) =
            SelectEnvItem("Pandora环境", curEnvType, value)
    }
}
