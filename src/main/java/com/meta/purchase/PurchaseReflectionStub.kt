/*
 * Static payment and parameter entry points; @Keep stops shrinkers from removing or renaming them,
 * so callers can find them by name.
 */
package com.meta.purchase

import androidx.annotation.Keep
import app.net.Logger
import payment.payOrder
import app.runtime.ServiceLocator
import com.meta.box.httpinit.HttpInit
import org.json.JSONObject

@Keep
object PurchaseReflectionStub {
    @JvmStatic
    fun pay(productId: String?, originPrice: Int) {
        // Passes no product name and no discount price.
        payOrder(productId, null, originPrice, null)
    }
    @JvmStatic
    fun pay(map: Map<String, Any?>) {
        // Throws if productId or originPrice is missing or of another type; productName and
        // discountPrice may be absent.
        payOrder(
            map["productId"] as String,
            map["productName"] as String?,
            map["originPrice"] as Int,
            map["discountPrice"] as Int?,
        )
    }
    @JvmStatic
    fun getPurchaseBaseParams(): String {
        return JSONObject(HttpInit.buildCommonParams()).toString()
    }
    @JvmStatic
    fun getYHXYArchiveParams(): String {
        Logger.logger.log("zqsLog getYHXYArchiveParams startupExtension:${ServiceLocator.devEnvConfig}")
        // A null config is returned as an empty string.
        return ServiceLocator.devEnvConfig ?: ""
    }
}
