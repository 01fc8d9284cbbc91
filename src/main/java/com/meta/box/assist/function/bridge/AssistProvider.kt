/*
 * Publishes the process-wide IAssistService binder to callers through ContentProvider.call, while
 * every data operation is a no-op. A caller invokes the method "getClient" and receives a Bundle
 * holding a status flag and the binder.
 */
package com.meta.box.assist.function.bridge

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import app.assist.ipc.IAssistService

class AssistProvider : ContentProvider() {

    companion object {
        /**
         * Whatever is assigned here is handed out as-is; when it is null the Bundle still reports
         * true status but carries a null binder.
         */
        @JvmField
        var binder: IAssistService? = null
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any other method name falls through to the default ContentProvider.call.
        if (method == "getClient") {
            return Bundle().apply {
                putBoolean("metaapp_provider_result_status_key", true)
                putBinder("metaapp_assist_binder_key", binder?.asBinder())
            }
        }
        return super.call(method, arg, extras)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    /**
     * Returning true reports a successful load; there is nothing to initialize.
     */
    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }
}
