/*
 * Returns a fixed OAID and reports support only on API 29 (Android Q) or higher.
 */
package com.bun.miitmdid.interfaces

import android.os.Build

class IdSupplierImpl(val oaid: String) : IdSupplier {
    override fun isSupported(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    override fun getOAID(): String {
        return oaid
    }
}
