/*
 * Parcels a package name, game id and optional startup extension in one fixed order, which
 * createFromParcel reads back unchanged.
 */
package com.meta.box.assist.library.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/** The game the host asks AssistActivity (action 3) to start. */
@Keep
data class StartGameData(
    val packageName: String,
    val gameId: Long,
    val startupExtension: String?
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(packageName)
        dest.writeLong(gameId)
        dest.writeString(startupExtension)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StartGameData> {
            // Only packageName is asserted non-null; a null startupExtension round-trips as null.
            override fun createFromParcel(parcel: Parcel) =
                StartGameData(parcel.readString()!!, parcel.readLong(), parcel.readString())

            override fun newArray(size: Int) = arrayOfNulls<StartGameData>(size)
        }
    }
}
