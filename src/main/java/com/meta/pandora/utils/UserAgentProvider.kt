/*
 * Exposes the device's default user agent through ContentProvider.call() as a Bundle string, with
 * characters outside printable ASCII escaped; query, insert, update, delete and getType do nothing
 * and return null or 0.
 */
package com.meta.pandora.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.webkit.WebSettings

class UserAgentProvider : ContentProvider() {

    companion object {
        private const val DEFAULT_VALUE = ""
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        // query is not available now
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    /**
     * The method name, arg and extras are ignored, so every call returns the same bundle.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Throws IllegalStateException if the provider is not yet attached to a context.
        val context: Context = checkNotNull(context)
        val userAgentStr = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            // When WebView settings throw, the JVM's http.agent system property is used instead,
            // which may itself be null.
            System.getProperty("http.agent")
        }
        val builder = StringBuilder()
        // A null or empty agent falls back to DEFAULT_VALUE, and the loop then appends nothing.
        val replace = if (!userAgentStr.isNullOrEmpty()) userAgentStr else DEFAULT_VALUE
        for (i in replace.indices) {
            val c = replace[i]
            // Printable ASCII is kept as is, everything else is escaped as \uXXXX
            if (c.code > 0x1f && c.code < 0x7f) {
                builder.append(c)
            } else {
                builder.append(String.format("\\u%04x", c.code))
            }
        }
        return Bundle().apply {
            putString("userAgent", builder.toString())
        }
    }
}
