/*
 * Holds the outcome of a call returned through a Cursor: a status code, a message, int, long and
 * string arguments, and a data string. A result can be parcelled between processes, or built by
 * fromCursor from the first row of a Cursor. fromCursor never throws for a bad or empty cursor.
 * Those cases come back as a FAiLED result with an explanatory message, and it closes every
 * non-null cursor it is given.
 */
package com.meta.box.assist.library.model

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import assist.provider.HostAssist
import app.net.Logger
import app.cursor.getIntByName
import app.cursor.getLongByName
import app.cursor.getStringByName
import java.util.Arrays

@Keep
data class CursorResult(
    val code: Int,
    val message: String = "",
    val argInt: Int = 0,
    val argLong: Long = 0L,
    val argStr: String = "",
    val data: String = ""
) : Parcelable {

    /**
     * Only code 200 counts as success. FAiLED, INVALID_PARAMS and any other code all return false.
     */
    fun isSucceed(): Boolean {
        return code == SUCCEED
    }

    /**
     * Field order here (code, message, argInt, argLong, argStr, data) must match createFromParcel
     * field for field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(code)
        dest.writeString(message)
        dest.writeInt(argInt)
        dest.writeLong(argLong)
        dest.writeString(argStr)
        dest.writeString(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        /**
         * Status values for code. The defaulted constructor fields let a failure be built from
         * just a code and a message.
         */
        const val SUCCEED = 200

        const val FAiLED = 0

        const val INVALID_PARAMS = 1

        @JvmField
        val CREATOR: Parcelable.Creator<CursorResult> =
            object : Parcelable.Creator<CursorResult> {
                override fun createFromParcel(parcel: Parcel): CursorResult {
                    return CursorResult(
                        parcel.readInt(),
                        parcel.readString()!!,
                        parcel.readInt(),
                        parcel.readLong(),
                        parcel.readString()!!,
                        parcel.readString()!!
                    )
                }

                override fun newArray(size: Int): Array<CursorResult?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * 从 Cursor 读取元数据，并关闭 Cursor 对象
         */
        @JvmStatic
        fun fromCursor(cursor: Cursor?): CursorResult {
            // A null cursor has nothing to close, so it returns straight away.
            if (cursor == null) return CursorResult(FAiLED, "cursor is null")
            // A cursor with no rows is closed without being read. The close is wrapped so a
            // failure there cannot replace the "cursor is empty" result.
            if (cursor.count <= 0) {
                runCatching { cursor.close() }
                return CursorResult(FAiLED, "cursor is empty")
            }
            return runCatching {
                if (HostAssist.isDebug) {
                    Logger.d("DataProvider read columns:${Arrays.toString(cursor.columnNames)}")
                }
                // Only the first row is read and any further rows are ignored. count > 0 above
                // ensures that row exists.
                cursor.moveToFirst()
                // Columns are looked up by name, so column order in the cursor does not matter. An
                // exception from any of these reads falls to getOrElse below.
                CursorResult(
                    cursor.getIntByName("code"),
                    cursor.getStringByName("message"),
                    cursor.getIntByName("argInt"),
                    cursor.getLongByName("argLong"),
                    cursor.getStringByName("argStr"),
                    cursor.getStringByName("data")
                )
            }.getOrElse {
                // A read failure becomes a FAiLED result with the stack trace printed instead of
                // propagating to the caller.
                it.printStackTrace()
                CursorResult(FAiLED, "cursor parse result error")
            }.also {
                // also runs after both the success and the error branch, so the cursor is closed
                // once on either path.
                runCatching { cursor.close() }
            }
        }
    }
}
