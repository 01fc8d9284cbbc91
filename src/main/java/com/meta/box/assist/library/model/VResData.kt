package com.meta.box.assist.library.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/** The resource (analytics source) data the host sends with a game: read into ResIdBean. */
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
        dest.writeString(reRankMethod)
        dest.writeString(extrasJson)
        dest.writeString(adParams)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VResData> = object : Parcelable.Creator<VResData> {
            override fun createFromParcel(parcel: Parcel) = VResData(
                parcel.readInt(), parcel.readLong(), parcel.readLong(), parcel.readString(),
                parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readString(),
                parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readString() ?: "",
                parcel.readString(), parcel.readString()
            )

            override fun newArray(size: Int): Array<VResData?> = arrayOfNulls(size)
        }
    }
}
