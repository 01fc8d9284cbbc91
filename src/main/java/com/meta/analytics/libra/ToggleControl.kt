/*
 * Fetches a toggle by key, passing initValue along; a wrong type fails only where the caller uses
 * the value.
 */
package com.meta.analytics.libra

import androidx.annotation.Keep
import toggle.PandoraToggle

@Keep
class ToggleControl {

    companion object {
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> getValue(key: String, initValue: T): T {
            return PandoraToggle.getToggle(key, initValue as Any) as T
        }
    }
}
