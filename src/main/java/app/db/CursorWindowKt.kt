/*
 * Replaces a windowed cursor's window with a new, unnamed CursorWindow whose size argument is
 * maxRow.
 */
package app.db

import android.database.AbstractWindowedCursor
import android.database.CursorWindow

fun AbstractWindowedCursor.setCursorWindow(maxRow: Long) {
    window = CursorWindow(null, maxRow)
}
