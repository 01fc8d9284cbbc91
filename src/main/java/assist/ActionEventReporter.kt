/*
 * Reports each status result as one analytics event: the action name, action type and status are
 * put on a builder for the shared assist event, which is then sent once.
 */
package assist

import analytics.Pandora
import assist.provider.HostAssist
import api.monitor.AssistEvents

class ActionEventReporter : HostAssist.StatusCallback {
    override fun onResult(act_name: String, action_type: Int, status: String) {
        val params = arrayOf("act_name" to act_name, "action_type" to action_type, "status" to status)
        val builder = Pandora.event(AssistEvents.event)
        for (pair in params) {
            builder.put(pair.second, pair.first)
        }
        builder.send()
    }
}
