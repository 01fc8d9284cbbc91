/*
 * Maps an environment tag string to a configuration value for the kernel, drawing on build
 * constants, auto-test state, fixed flags and durations. Tags with no branch yield null, and every
 * lookup, matched or not, is logged with its result.
 */
package app.startup2

import android.content.Intent
import com.meta.box.assist.BuildConfig
import app.runtime.AutoTestState
import java.util.concurrent.TimeUnit
import app.net.Logger

class EnvInitHandler(private val receiver: AutoTestState) : (String) -> Any? {
    override fun invoke(tag: String): Any? {
        var value: Any? = null
        // Each branch assigns value once. For example, the life period is 8 h = 28800 seconds as
        // an Int, and the game cache expiry is 1 h = 3600000 ms as a Long.
        when (tag) {
            // 主app版本号
            "META_APP_VERSION_CODE" -> value = BuildConfig.META_VERSION_CODE
            // 主app版本名
            "META_APP_VERSION_NAME" -> value = BuildConfig.META_VERSION_NAME
            // 是否开启自动化测试流程
            "IS_AUTO_TEST" -> value = receiver.isAutoTest()
            "AUTO_PLUGIN_PROCESS" -> value = true
            // 宿主进程被杀是否连带插件也被杀死
            "KILL_HOST_ENABLE_WHEN_PLUGIN" -> value = false
            // MetaServiceInit 初始化传参 Intent
            "META_SERVICE_INIT_INTENT" -> value =
                Intent().also { it.putExtra("appVersion", BuildConfig.META_VERSION_NAME) }
            // 推荐保活时间
            "RECOMMENDED_LIFE_PERIOD" -> value = TimeUnit.HOURS.toSeconds(8L).toInt()
            // 是否发送运行情况log
            "IS_SEND_LOG" -> value = false

            "MY_APPLICATION" -> value = receiver.getApplication()
            // 宿主中游戏缓存过期时长, 单位 ms，1小时
            "GAME_CACHE_EXPIRED" -> value = TimeUnit.HOURS.toMillis(1L)
            // 在插件进程是否申请权限
            "PERMISSION_REQUEST_IN_PLUGIN_APP" -> value = true
        }

        // Null results are logged too, which shows tags that have no branch.
        Logger.d("VirtualCore onInitEnv tag:%s to %s", tag, value)
        return value
    }


}
