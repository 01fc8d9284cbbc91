/*
 * Parcels fourteen fields describing where a game was opened from, writing ints, longs and strings
 * in one fixed order that createFromParcel reads back slot for slot.
 */
package com.meta.box.assist.library.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/** Where in the host a game was opened from (analytics resource id). */
@Keep
data class VResData(
    val categoryId: Int,
    val param1: Long,
    val param2: Long,
    val paramExtra: String?,
    val source: Int,
    val isSpec: Int,
    val gameId: String?,
    val reqId: String?,
    val type: Int,
    val iconId: Int,
    val typeID: String?,
    val reRankMethod: String,
    val extrasJson: String?,
    val adParams: String?
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(categoryId)
        dest.writeLong(param1)
        dest.writeLong(param2)
        dest.writeString(paramExtra)
        dest.writeInt(source)
        dest.writeInt(isSpec)
        dest.writeString(gameId)
        dest.writeString(reqId)
        dest.writeInt(type)
        dest.writeInt(iconId)
        dest.writeString(typeID)
        // reRankMethod is the one non-null string; createFromParcel asserts it with !!, so a null
        // there throws while the other strings may be null.
        dest.writeString(reRankMethod)
        dest.writeString(extrasJson)
        dest.writeString(adParams)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VResData> {
            // The reads mirror writeToParcel exactly: an int, two longs, a string, two ints, two
            // strings, two ints, then four strings.
            override fun createFromParcel(p: Parcel) = VResData(
                p.readInt(), p.readLong(), p.readLong(), p.readString(), p.readInt(), p.readInt(), p.readString(),
                p.readString(), p.readInt(), p.readInt(), p.readString(), p.readString()!!, p.readString(), p.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<VResData>(size)
        }
    }
}
