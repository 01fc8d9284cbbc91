/*
 * Reads the newest stored event id and starts event consumption from it through the manager.
 */
package analytics.core

import app.net.LogUtil
import app.net.TimestampHolder
import app.net.debugCrashSuspend

class LoadLastEventIdAction(
    private val manager: AnalyticsCore
) {
    suspend fun execute() {
        val eventCache = manager.eventDataDao

        if (LogUtil.isDebugEnabled()) {
            LogUtil.getLogger().e(LogUtil.TAG, "EventSender start consume event")
        }

        // A failed query is logged. Like an empty table, it gives a starting id of 0.
        val lastEventIdResult = runCatching {
            eventCache.getDao().getLastEventDataId().executeAsOneOrNull() ?: 0L
        }

        lastEventIdResult.exceptionOrNull()?.let {
            LogUtil.logThrowable(it)
        }

        val lastEventId = lastEventIdResult.getOrNull() ?: 0L
        val initialEventId = TimestampHolder(lastEventId)

        debugCrashSuspend(null) { manager.consumeEvent(initialEventId) }
    }
}
