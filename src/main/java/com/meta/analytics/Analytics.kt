/*
 * Builds and sends analytics events: kind() wraps an Event in a Builder, put() calls collect
 * parameters, and send() forwards both to the Pandora manager.
 */
package com.meta.analytics

import androidx.annotation.Keep
import analytics.core.PandoraBridge
import analytics.core.TagParamsAction

@Keep
class Analytics {
    companion object Companion {
        @JvmStatic
        fun kind(event: Event): Builder = Builder(event)
    }

    @Keep
    class Builder(val event: Event) {
        val params = mutableMapOf<String, Any>()

        fun put(key: String, value: Any) = apply {
            // A repeated key overwrites its earlier value.
            params[key] = value
        }

        fun put(map: Map<String, Any>) = apply {
            params.putAll(map)
        }

        fun send() {
            // The lambda hands the collected params to its argument's put, under an action tagged
            // "mc".
            PandoraBridge.pandoraManager.sendEvent(
                com.meta.pandora.data.entity.Event(event.kind, event.desc),
                TagParamsAction("mc") {
                    it.put(params)
                }
            )
        }
    }
}
