/*
 * Sends an activation event when the install time differs from the stored lastUpdateTime, storing
 * the new value first.
 */
package app.event

import analytics.core.Pandora

class SendActivationIfNeed(private val sender: InternalEventSender) {
    operator fun invoke() {
        val lazyInstallTime = Pandora.installTimeLazy.value
        val installTime = lazyInstallTime.toLong()
        val lastUpdateTime = sender.kvCache.getLong("lastUpdateTime", 0)
        if (installTime != lastUpdateTime) {
            sender.kvCache.putLong(installTime, "lastUpdateTime")
            sender.eventSink.send(InternalEventSender.activationEvent) {
                // A stored 0 means nothing was recorded, giving install; any other stored value
                // gives update.
                realPut("activation_type", if (lastUpdateTime == 0L) "install" else "update")
            }
        }
    }
}
