/*
 * Base class for providers that only answer call(): every data operation is final and does
 * nothing, and subclasses reply by overriding handleCall. Any throwable it raises is logged and
 * turned into a null Bundle.
 */
package com.meta.box.assist.data.base

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import app.net.Logger

/**
 * ContentProvider基类
 */
abstract class BaseContentProvider : ContentProvider() {

    /**
     * Reports success without doing any setup, and subclasses cannot add setup here because it is
     * final.
     */
    final override fun onCreate(): Boolean = true

    open fun handleCall(method: String): Bundle? = null

    final override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        return try {
            Logger.debug("${javaClass.simpleName} call $method $arg")
            // Subclasses see only the method name: arg is only logged, and extras is dropped.
            handleCall(method)
        } catch (e: Throwable) {
            Logger.error("${javaClass.simpleName} call $method error")
            null
        }
    }

    final override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    final override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    final override fun getType(uri: Uri): String? = null

    final override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ): Int = 0

    final override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

}
