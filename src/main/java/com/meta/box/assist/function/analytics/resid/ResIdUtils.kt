/*
 * Flattens a ResIdBean into a HashMap of analytics parameters, and the key names depend on whether
 * the event is a download or a show. Show events prefix the category, param and source keys with
 * "show_" and leave the game-level keys bare. Download events prefix both groups with "download_".
 * Bean extras are merged as-is, and the bean's adParams JSON is expanded into prefixed keys.
 */
package com.meta.box.assist.function.analytics.resid

import com.google.gson.reflect.TypeToken
import app.net.Logger
import app.util2.GsonUtils

object ResIdUtils {
    @JvmStatic
    fun buildAnalyticsParams(bean: ResIdBean, isDownload: Boolean): HashMap<String, Any?> {
        val hashMap = HashMap<String, Any?>()
        // getResType turns null into "", so for show events this key is written even when no type
        // was set.
        if (!isDownload) {
            val resType = bean.getResType()
            if (resType != null) {
                hashMap["resType"] = resType
            }
        }
        val prefix = if (isDownload) "download_" else "show_"
        var gamePrefix = ""
        if (isDownload) {
            gamePrefix = "download_"
        }

        val resType = bean.getResType()
        if (resType != null) {
            // For example, "METAVERSE" is reported as "ts"; any other value, including "", is
            // copied unchanged.
            hashMap["game_type"] = if (resType == "METAVERSE") "ts" else resType
        }

        hashMap[prefix + "categoryID"] = bean.getCategoryID()
        hashMap[prefix + "param1"] = bean.getParam1()
        hashMap[prefix + "param2"] = bean.getParam2()
        hashMap[prefix + "paramExtra"] = bean.getParamExtra() ?: ""
        hashMap[prefix + "source"] = bean.getSource()

        hashMap["${gamePrefix}gameId"] = bean.getGameId() ?: ""
        hashMap["${gamePrefix}reqId"] = bean.getReqId() ?: ""
        hashMap["${gamePrefix}isSpec"] = bean.getIsSpec()
        hashMap["${gamePrefix}type"] = bean.getType()
        hashMap["${gamePrefix}typeID"] = bean.getTypeID() ?: ""
        hashMap["${gamePrefix}iconId"] = bean.getIconID()
        hashMap["${gamePrefix}rerank_method"] = bean.getReRankMethod()

        // Extras go in after the fixed keys, so an extra with the same name overwrites them.
        bean.getExtras()?.let { hashMap.putAll(it) }

        // Malformed JSON is logged and treated as having no ad params.
        val adParams = try {
            GsonUtils.gson.fromJson<HashMap<String, Any?>>(
                bean.getAdParams(),
                object : TypeToken<HashMap<String?, Any?>?>() {}.type
            )
        } catch (e: Exception) {
            Logger.logError(e)
            null
        }

        // For a download with no ad params this yields "download_from_type" = "default"; with
        // {"from_type":"x"} it yields "download_from_type" = "x".
        if (adParams.isNullOrEmpty()) {
            hashMap["${gamePrefix}from_type"] = "default"
        } else {
            for ((key, value) in adParams) {
                hashMap[gamePrefix + key] = value
            }
        }
        return hashMap
    }
}
