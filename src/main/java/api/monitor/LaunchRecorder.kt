/*
 * For each package, stores the time and the hot or cold type of its last launch in the analytics
 * store. It also stores, as JSON, a ResIdBean built from the launch data, or an empty one when
 * there is none. Each call overwrites the earlier values for that package.
 */
package api.monitor

import app.kvstore.KvStores
import app.util2.GsonUtils
import com.meta.box.assist.function.analytics.resid.ResIdBean
import com.meta.box.assist.library.model.VResData
import app.net.Logger
import org.koin.core.context.GlobalContext

object LaunchRecorder {
    private val serviceLazy = lazy { GlobalContext.get().get<KvStores>() }
    internal val service by serviceLazy

    fun recordLaunch(pkgName: String, isHotLaunch: Boolean, data: VResData?) {
        val launchType = if (isHotLaunch) "hotLaunch" else "coldLaunch"
        service.getAnalyticKV().mmkv.putLong("launch_record_time_$pkgName", System.currentTimeMillis())
        service.getAnalyticKV().mmkv.putString("launch_record_type_$pkgName", launchType)
        val bean = if (data == null) {
            ResIdBean()
        } else ResIdBean(data)
        val json = GsonUtils.gson.toJson(bean)
        Logger.logger.debug("saveLaunchResIdBean $pkgName $json")
        service.getAnalyticKV().mmkv.putString(ResIdBean.EXTRA_RES_ID + "show" + pkgName, json)
    }
}
