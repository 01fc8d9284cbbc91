/*
 * Builds the common parameters for one kind. Each setter stores its value through the inherited
 * realPut under a fixed key beginning with "pd_", and appVersion also derives a numeric version
 * code.
 */
package com.meta.pandora.data.entity

import analytics.core.Pandora

class CommonParams(kind: String) : Params(kind) {

    fun appVersion(value: String) {
        realPut("pd_app_version_name", value)

        // "x.x.x" or "x.x.x-yyyy": the dotted parts before "-" are joined into one number
        val code = try {
            // Each dotted part is left-padded to two digits, so "1.2.3-beta" becomes "1.2.3", then
            // "01", "02", "03", then "010203", which gives 10203.
            value.split("-")[0].split(".").joinToString(separator = "") { "00$it".takeLast(2) }.toLong()
        } catch (e: Exception) {
            if (Pandora.config.debug) {
                // Debug builds fail fast on a version that will not parse.
                throw IllegalArgumentException("versionToCode error: $value,only support x.x.x or x.x.x-yyyy format")
            } else {
                0L
            }
        }

        // This is stored even when it fell back to 0.
        realPut("pd_app_version_code", code)
    }

    fun deviceId(value: String) {
        realPut("pd_device_id", value)
    }

    fun uid(value: String) {
        realPut("pd_uid", value)
    }
}
