package analytics

import analytics.core.AnalyticsCore

// The SDK facade under the names the app's other modules use.
typealias Pandora = analytics.core.Pandora

/** The core of the SDK in this process. */
object AndroidPandora {
    fun get(): AnalyticsCore = analytics.core.Pandora.core
}
