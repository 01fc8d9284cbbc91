/*
 * Carries five device identifier strings between processes as a Parcelable. writeToParcel writes
 * them in declaration order, and CREATOR.createFromParcel reads them back in that same order, so
 * the two lists must change together.
 */
package com.meta.box.assist.library.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class DeviceData(
    val onlyId: String,
    val smId: String,
    val imei: String,
    val androidId: String,
    val oaid: String
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(onlyId)
        dest.writeString(smId)
        dest.writeString(imei)
        dest.writeString(androidId)
        dest.writeString(oaid)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<DeviceData> =
            object : Parcelable.Creator<DeviceData> {
                // Every readString()!! throws if the parcel holds null at that position. Because
                // all five properties are non-null, a parcel written by writeToParcel always holds
                // five strings.
                override fun createFromParcel(parcel: Parcel): DeviceData {
                    return DeviceData(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!
                    )
                }

                // Only allocates an empty array for the framework to fill.
                override fun newArray(size: Int): Array<DeviceData?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
