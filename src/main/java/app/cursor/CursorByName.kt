package app.cursor

import android.database.Cursor

// Column reads by name from the current row; a missing column throws IllegalArgumentException
// (but a boolean: older hosts leave out flags such as isUnlimitedAdFree, which the account reader
// then asks for elsewhere), a NULL string reads as "".

fun Cursor.getStringByName(name: String): String = getString(getColumnIndexOrThrow(name)) ?: ""

fun Cursor.getIntByName(name: String): Int = getInt(getColumnIndexOrThrow(name))

fun Cursor.getLongByName(name: String): Long = getLong(getColumnIndexOrThrow(name))

/** Stored as an integer (1 is true) or as the text "true"; false when the host has no such column. */
fun Cursor.getBooleanByName(name: String): Boolean {
    val index = getColumnIndex(name)
    if (index < 0) return false
    return if (getType(index) == Cursor.FIELD_TYPE_STRING) getString(index).toBoolean() else getInt(index) == 1
}
