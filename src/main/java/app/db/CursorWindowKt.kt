package app.db

import android.database.AbstractWindowedCursor
import androidx.emoji2.text.u_2

/**
 * Assigns this cursor a new window derived from maxRow.
 */
fun AbstractWindowedCursor.setCursorWindow(maxRow: Long) {
    window = u_2.c(maxRow)
}
