/*
 * Mutable payment parameters with price, order, product, key, version, package and source fields.
 * All are nullable except price and count, which both default to 0.
 */
package com.meta.box.assist.data.model

data class AgentPayV2Params(
    var price: Int = 0,
    var cpOrderId: String? = null,
    var productName: String? = null,
    var productCode: String? = null,
    var cpExtra: String? = null,
    var count: Int = 0,
    var apiKey: String? = null,
    var sdkVersion: String? = null,
    var packageName: String? = null,
    var source: String? = null,
) : BasePayParams()
