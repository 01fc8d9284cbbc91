/*
 * Parcels a downloadable game's nine fields. writeToParcel and createFromParcel must keep the same
 * order and types: longs at positions one, five and eight, strings everywhere else.
 */
package com.meta.box.assist.library.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/** A game the host asks to download (IAssistService code 2, AssistActivity action 7). */
@Keep
data class VAppData(
    val id: Long,
    val packageName: String,
    val displayName: String?,
    val iconUrl: String?,
    val fileSize: Long,
    val cdnUrl: String?,
    val centralDirectorySHA1: String?,
    val gameFlag: Long,
    val ageClass: String?
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(packageName)
        dest.writeString(displayName)
        dest.writeString(iconUrl)
        // fileSize sits between two strings; moving it on one side only would make the reader take
        // string bytes as a long.
        dest.writeLong(fileSize)
        dest.writeString(cdnUrl)
        dest.writeString(centralDirectorySHA1)
        dest.writeLong(gameFlag)
        dest.writeString(ageClass)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VAppData> {
            // packageName is the one string asserted with !!, so only a missing package name
            // throws; every other string may be null.
            override fun createFromParcel(parcel: Parcel) = VAppData(
                parcel.readLong(), parcel.readString()!!, parcel.readString(), parcel.readString(),
                parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readLong(), parcel.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<VAppData>(size)
        }
    }
}
