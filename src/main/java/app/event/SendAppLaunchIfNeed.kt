/*
 * Sends the app-launch event at most once per formatted date, keeping the last send time in
 * kvCache.
 */
package app.event

import analytics.core.Pandora

class SendAppLaunchIfNeed(private val sender: InternalEventSender) {

    operator fun invoke() {
        val send = run {
            val kind = InternalEventSender.appLaunchEvent.kind
            val key = "day_once_by_timestamp_$kind"
            val lastSendTime = sender.kvCache.getLong(key, 0)
            // A stored 0 means the event was never sent, so the first run always sends.
            if (lastSendTime == 0L) {
                sender.kvCache.putLong(System.currentTimeMillis(), key)
                true
            } else {
                val lastDate = Pandora.formatDate(timestamp = lastSendTime)
                val now = Pandora.formatDate(timestamp = System.currentTimeMillis())
                // Dates are compared as formatted strings, so two times on the same day, such as
                // morning and evening, skip the second send.
                if (lastDate == now) {
                    false
                } else {
                    sender.kvCache.putLong(System.currentTimeMillis(), key)
                    true
                }
            }
        }
        if (!send) return
        sender.eventSink.send(InternalEventSender.appLaunchEvent, null)
    }
}
