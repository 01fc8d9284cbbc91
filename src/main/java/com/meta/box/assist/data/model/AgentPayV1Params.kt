/*
 * Mutable payment parameters. pCount defaults to 1 and pPrice to 0.
 */
package com.meta.box.assist.data.model

data class AgentPayV1Params(
    var pPrice: Int = 0,
    var pName: String? = null,
    var pCode: String? = null,
    var pCount: Int = 1,
) : BasePayParams()
