/*
 * Invokes the stored config callback if one is set, then clears it to null.
 */
package analytics.core

class ApplyConfigAction(
    private val manager: AnalyticsCore,
    private val configChanged: Boolean
) {
    @Suppress("RedundantSuspendModifier")
    suspend fun execute() {
        manager.config.callback?.invoke()
        manager.config.callback = null
    }
}
