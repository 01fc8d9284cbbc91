package com.meta.box.assist.data.kv

import com.meta.box.assist.function.analytics.resid.ResIdBean
import com.tencent.mmkv.MMKV
import app.net.Logger
import app.util2.GsonUtils

class AnalyticKV(val mmkv: MMKV, private val analyticsGameMmkv: MMKV) {

    fun getDownloadResIdBean(packageName: String): ResIdBean? {
        // Download beans are keyed by EXTRA_RES_ID plus the package name; launch beans put "show"
        // between them.
        val string = mmkv.getString(ResIdBean.EXTRA_RES_ID + packageName, null)
        return try {
            // A missing key gives a null string, which Gson returns as null rather than throwing.
            GsonUtils.gson.fromJson<ResIdBean>(
                string,
                AnalyticKVDownloadResIdBeanType().type
            )
        } catch (e: Exception) {
            Logger.exception(e)
            null
        }
    }

    /**
     * 启动游戏上报的埋点
     */
    fun getLaunchResIdBean(packageName: String): ResIdBean? {
        val key = ResIdBean.EXTRA_RES_ID + "show" + packageName
        val string = mmkv.getString(key, null)
        Logger.debug("getLaunchResIdBean $packageName $string")
        return try {
            GsonUtils.gson.fromJson<ResIdBean>(string, ResIdBean::class.java)
        } catch (e: Exception) {
            Logger.exception(e)
            null
        }
    }

    fun getLaunchRecordType(packageName: String): String {
        // Returns an empty string when nothing is stored.
        return mmkv.getString("launch_record_type_${packageName}", "").orEmpty()
    }

}
