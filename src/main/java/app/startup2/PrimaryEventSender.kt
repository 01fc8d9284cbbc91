/*
 * Records and commits one PRIMARY assist event through Pandora per invocation.
 */
package app.startup2

import analytics.core.Pandora
import api.monitor.AssistEvents

object PrimaryEventSender : () -> Unit {
    override fun invoke() {
        Pandora.createEventRecord(AssistEvents.PRIMARY).commit()
    }
}
