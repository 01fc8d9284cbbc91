/*
 * Static bridge for payment calls. getPurchaseBaseParams returns HttpInit's common parameters as
 * JSON, and both pay overloads forward to payOrder; the map overload's casts throw if productId or
 * originPrice is missing or of another type.
 */
package com.meta.box.purchase

import androidx.annotation.Keep
import com.meta.box.httpinit.HttpInit
import org.json.JSONObject
import payment.payOrder

@Keep
object PurchaseReflectionStub {

    @JvmStatic
    fun getPurchaseBaseParams(): String {
        return JSONObject(HttpInit.buildCommonParams()).toString()
    }

    @JvmStatic
    fun pay(pkg: String, price: Int) {
        payOrder(pkg, null, price, null)
    }

    @JvmStatic
    fun pay(map: Map<String, Any?>) {
        payOrder(
            map["productId"] as String,
            map["productName"] as String?,
            map["originPrice"] as Int,
            map["discountPrice"] as Int?
        )
    }
}
