package events

import com.meta.pandora.data.entity.Params

/** The params of the event sent when AssistActivity stops. */
val stopEventParams: Params.() -> Unit = { put("act_name", "AssistActivity") }
