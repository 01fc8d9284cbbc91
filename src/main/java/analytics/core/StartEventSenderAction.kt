/*
 * Delegates to the manager's monitor-event consumption and suspends until it returns.
 */
package analytics.core

class StartEventSenderAction(
    private val manager: AnalyticsCore
) {
    suspend fun execute() {
        manager.consumeMonitorEvents()
    }
}
