/*
 * Handles cross-process requests through call, choosing a path by the method string and always
 * reading its payload from the "event_value" extra. For "method_event", the JSON is decoded into
 * EventData and sent through an EventWrapper on the analytics client's event channel and coroutine
 * scope, and the caller gets null back. For "method_abtest", the JSON is decoded into an
 * AbTestResult, and its value is used as a typed default for an A/B config lookup. The looked-up
 * value is then re-encoded into a Bundle under the same key. The query and mutation overrides do
 * no work and return null or zero.
 */
package com.meta.pandora.function.event

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import analytics.core.Pandora2
import app.event.EventWrapper
import app.net.JsonUtils.json
import com.meta.pandora.data.entity.AbTestResult
import com.meta.pandora.data.entity.EventData
import kotlinx.serialization.json.JsonPrimitive

/**
 * Receives events and A/B test results from other processes through [call].
 */
internal class PandoraContentProvider : ContentProvider() {

    companion object {
        const val defaultValue = 0
    }

    override fun onCreate(): Boolean = true

    override fun call(
        method: String, arg: String?, extras: Bundle?
    ): Bundle? {
        // Without extras, neither method has a payload, so both return null.
        extras ?: return null
        if (method == "method_event") {
            val params = extras.getString("event_value") ?: return null
            // runCatching discards decode and send exceptions, so a malformed event payload ends
            // the call with null rather than an exception.
            runCatching {
                EventWrapper(
                    event = json.decodeFromString(EventData.serializer(), params),
                    channel = Pandora2.analyticsClient.eventChannel,
                    coroutineScope = Pandora2.analyticsClient
                ).send()
            }
        } else if (method == "method_abtest") {
            val params = extras.getString("event_value") ?: return null
            val abResult = json.decodeFromString(AbTestResult.serializer(), params)
            // valueType chooses how the string content is parsed into the default passed to
            // getAbConfig. For example, type 1 with content "5" passes Int 5 and casts the result
            // to Number?. An unknown type ends the call with null, but a null lookup result
            // becomes JsonNull.
            val resultValue = when (abResult.valueType) {
                0 -> JsonPrimitive(Pandora2.getAbConfig(abResult.value.content, abResult.name) as String?)
                1 -> JsonPrimitive(Pandora2.getAbConfig(abResult.value.content.toInt(), abResult.name) as Number?)
                2 -> JsonPrimitive(Pandora2.getAbConfig(abResult.value.content.toFloat(), abResult.name) as Number?)
                3 -> JsonPrimitive(Pandora2.getAbConfig(abResult.value.content.toDouble(), abResult.name) as Number?)
                4 -> JsonPrimitive(Pandora2.getAbConfig(abResult.value.content.toBoolean(), abResult.name) as Boolean?)
                5 -> JsonPrimitive(Pandora2.getAbConfig(abResult.value.content.toLong(), abResult.name) as Number?)
                else -> null
            } ?: return null
            // The reply keeps the request's name and valueType and swaps in the looked-up value.
            val resultJson = json.encodeToJsonElement(
                AbTestResult.serializer(), AbTestResult(
                    abResult.name, resultValue, abResult.valueType
                )
            )
            return Bundle().apply { putString("event_value", resultJson.toString()) }
        }

        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun query(uri: Uri, p: Array<String>?, s: String?, sa: Array<String>?, o: String?) =
        null

    /**
     * update and delete both report zero affected rows.
     */
    override fun update(u: Uri, v: ContentValues?, s: String?, sa: Array<String>?) = defaultValue
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}
