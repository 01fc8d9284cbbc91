/*
 * Records and commits one SECONDARY assist event through Pandora per invocation.
 */
package app.startup2

import analytics.core.Pandora
import api.monitor.AssistEvents

object SecondaryEventSender : () -> Unit {
    override fun invoke() {
        Pandora.createEventRecord(AssistEvents.SECONDARY).commit()
    }
}
