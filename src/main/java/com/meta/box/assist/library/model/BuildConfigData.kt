/*
 * Carries build and environment settings (environment type, base URL, four feature switches, and
 * two version name and code pairs) between processes as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel form a matched pair: the first writes the fields in declaration order,
 * and the second reads them back in that same order. Booleans travel as Ints because the two sides
 * share nothing but that sequence.
 */
package com.meta.box.assist.library.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class BuildConfigData(
    val envType: String,
    val baseUrl: String,
    val isLogEnable: Boolean,
    val isDownloadFullLib: Boolean,
    val isShowEvent: Boolean,
    val isShowCrash: Boolean,
    val metaVersionName: String,
    val metaVersionCode: Int,
    val realVersionName: String,
    val realVersionCode: Int,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(envType)
        dest.writeString(baseUrl)
        // Each Boolean is written as 1 or 0. createFromParcel turns any nonzero Int back into
        // true.
        dest.writeInt(if (isLogEnable) 1 else 0)
        dest.writeInt(if (isDownloadFullLib) 1 else 0)
        dest.writeInt(if (isShowEvent) 1 else 0)
        dest.writeInt(if (isShowCrash) 1 else 0)
        dest.writeString(metaVersionName)
        dest.writeInt(metaVersionCode)
        dest.writeString(realVersionName)
        dest.writeInt(realVersionCode)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BuildConfigData> =
            object : Parcelable.Creator<BuildConfigData> {
                // Reads must follow the exact order of writeToParcel: two strings, four flag Ints,
                // then the name and code pairs. Swapping any two reads would silently put values
                // into the wrong fields. Each readString()!! throws if the parcel holds null at
                // that position.
                override fun createFromParcel(parcel: Parcel): BuildConfigData {
                    return BuildConfigData(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                        parcel.readString()!!,
                        parcel.readInt(),
                        parcel.readString()!!,
                        parcel.readInt()
                    )
                }

                // Only allocates an empty array for the framework to fill.
                override fun newArray(size: Int): Array<BuildConfigData?> {
                    return arrayOfNulls(size)
                }
            }
    }

}
