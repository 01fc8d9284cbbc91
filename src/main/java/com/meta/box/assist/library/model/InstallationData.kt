/*
 * Carries the host's installation row across processes as a Parcelable. writeToParcel writes the
 * seven fields in declaration order and CREATOR reads them back in that same order, so the two
 * lists must change together.
 */
package com.meta.box.assist.library.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/** The host's installation row (host data path "installation"). */
@Keep
data class InstallationData(
    val installationId: String,
    val apkChannelId: String,
    val channelId: String,
    val metaVerseVersion: String,
    val metaVerseEngineVersion: String,
    val superGameId: Long,
    val metaTracking: String
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(installationId)
        dest.writeString(apkChannelId)
        dest.writeString(channelId)
        dest.writeString(metaVerseVersion)
        dest.writeString(metaVerseEngineVersion)
        // superGameId is the only long; its slot must stay between the two strings around it on
        // both sides.
        dest.writeLong(superGameId)
        dest.writeString(metaTracking)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InstallationData> {
            // Each string is asserted non-null with !!, so a parcel holding null in any string
            // slot throws NullPointerException here.
            override fun createFromParcel(p: Parcel) = InstallationData(
                p.readString()!!, p.readString()!!, p.readString()!!, p.readString()!!, p.readString()!!, p.readLong(), p.readString()!!
            )

            override fun newArray(size: Int) = arrayOfNulls<InstallationData>(size)
        }
    }
}
