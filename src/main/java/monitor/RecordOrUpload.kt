/*
 * Runs once per event: the first `started_upload_count` calls upload the event at once, and later
 * calls only bump its count for the periodic batch.
 */
package monitor

import kotlinx.coroutines.launch

internal class RecordOrUpload(private val handler: MonitorHandler, private val event: HttpEvent) :
    () -> Unit {

    override fun invoke() {
        //启动时上报
        if (handler.uploadCount++ < handler.configRepository.monitorStrategy.started_upload_count) {
            val list = listOf(event)
            handler.launch {
                handler.upload(list)
            }
        } else {
            val counts = handler.counts
            val count = counts[event] ?: 0
            counts[event] = count + 1
        }
    }

}
