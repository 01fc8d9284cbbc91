/*
 * Carries a user's account and ad-free settings across processes as a hand-written Parcelable.
 * writeToParcel and CREATOR.createFromParcel must handle the fields in the same order with the
 * same types, and booleans travel as 1/0 ints. The removed ad types are stored as one string
 * joined by "==##==". removeAdTypeSet is derived from that string on construction, and a secondary
 * constructor builds the string from a set.
 */
package com.meta.box.assist.library.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class AccountData(
    val token: String,
    val uuid: String,
    val sessionId: String,
    val nickname: String,
    val avatar: String,
    val isLock: Boolean,
    val userStatus: Int,
    val isGuest: Boolean,
    val isOpenAdFreeToggle: Boolean,
    val adFreeCountOneDay: Int,
    val userAdPrivilegeEndTime: Long,
    val removeAdTypeStr: String,
    val adFreeUsedCount: Int,
    val downloadStrategy: String,
    val isHealGameOpen: Boolean,
    val isBindIdCard: Boolean,
    val age: Int,
    val isUnlimitedAdFree: Boolean,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AccountData> = object : Parcelable.Creator<AccountData> {
            // These reads must mirror the write order in writeToParcel exactly. The !! holds for
            // parcels written by this class, because every string field it writes is non-null.
            override fun createFromParcel(parcel: Parcel) = AccountData(
                token = parcel.readString()!!,
                uuid = parcel.readString()!!,
                sessionId = parcel.readString()!!,
                nickname = parcel.readString()!!,
                avatar = parcel.readString()!!,
                isLock = parcel.readInt() != 0,
                userStatus = parcel.readInt(),
                isGuest = parcel.readInt() != 0,
                isOpenAdFreeToggle = parcel.readInt() != 0,
                adFreeCountOneDay = parcel.readInt(),
                userAdPrivilegeEndTime = parcel.readLong(),
                removeAdTypeStr = parcel.readString()!!,
                adFreeUsedCount = parcel.readInt(),
                downloadStrategy = parcel.readString()!!,
                isHealGameOpen = parcel.readInt() != 0,
                isBindIdCard = parcel.readInt() != 0,
                age = parcel.readInt(),
                isUnlimitedAdFree = parcel.readInt() != 0,
            )

            override fun newArray(size: Int) = arrayOfNulls<AccountData>(size)
        }
    }

    // Entries of removeAdTypeStr, which joins them with "==##=="
    val removeAdTypeSet: Set<String> = if (removeAdTypeStr.isEmpty()) {
        // The empty case is handled on its own because "".split("==##==") returns [""], which
        // would give a set holding one empty string. The property is declared in the body, so
        // equals, hashCode, copy and the componentN functions ignore it.
        HashSet()
    } else {
        // Splitting and then taking a set drops duplicates and order; for example,
        // "a==##==b==##==a" gives {"a", "b"}.
        val array = removeAdTypeStr.split("==##==")
        array.toHashSet()
    }

    /**
     * The twelfth parameter is a Set instead of a String, which tells this constructor apart from
     * the primary one. A null or empty set becomes "", so removeAdTypeSet later reads back as
     * empty.
     */
    constructor(
        token: String,
        uuid: String,
        sessionId: String,
        nickname: String,
        avatar: String,
        isLock: Boolean,
        userStatus: Int,
        isGuest: Boolean,
        isOpenAdFreeToggle: Boolean,
        adFreeCountOneDay: Int,
        userAdPrivilegeEndTime: Long,
        removeAdTypeSet: Set<String>?,
        adFreeUsedCount: Int,
        downloadStrategy: String,
        isHealGameOpen: Boolean,
        isBindIdCard: Boolean,
        age: Int,
        isUnlimitedAdFree: Boolean,
    ) : this(
        token = token,
        uuid = uuid,
        sessionId = sessionId,
        nickname = nickname,
        avatar = avatar,
        isLock = isLock,
        userStatus = userStatus,
        isGuest = isGuest,
        isOpenAdFreeToggle = isOpenAdFreeToggle,
        adFreeCountOneDay = adFreeCountOneDay,
        userAdPrivilegeEndTime = userAdPrivilegeEndTime,
        removeAdTypeStr = if (removeAdTypeSet.isNullOrEmpty()) {
            ""
        } else {
            // The joined order follows the set's iteration order; for example, {"x", "y"} may
            // become "x==##==y". An entry that itself contains "==##==" would split into two
            // entries when read back.
            removeAdTypeSet.joinToString(separator = "==##==")
        },
        adFreeUsedCount = adFreeUsedCount,
        downloadStrategy = downloadStrategy,
        isHealGameOpen = isHealGameOpen,
        isBindIdCard = isBindIdCard,
        age = age,
        isUnlimitedAdFree = isUnlimitedAdFree,
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(token)
        parcel.writeString(uuid)
        parcel.writeString(sessionId)
        parcel.writeString(nickname)
        parcel.writeString(avatar)
        // Each boolean is written as 1 or 0 and read back as readInt() != 0.
        parcel.writeInt(if (isLock) 1 else 0)
        parcel.writeInt(userStatus)
        parcel.writeInt(if (isGuest) 1 else 0)
        parcel.writeInt(if (isOpenAdFreeToggle) 1 else 0)
        parcel.writeInt(adFreeCountOneDay)
        parcel.writeLong(userAdPrivilegeEndTime)
        // Only the joined string is written; the receiving side rebuilds removeAdTypeSet from it
        // in the primary constructor.
        parcel.writeString(removeAdTypeStr)
        parcel.writeInt(adFreeUsedCount)
        parcel.writeString(downloadStrategy)
        parcel.writeInt(if (isHealGameOpen) 1 else 0)
        parcel.writeInt(if (isBindIdCard) 1 else 0)
        parcel.writeInt(age)
        parcel.writeInt(if (isUnlimitedAdFree) 1 else 0)
    }

    override fun describeContents(): Int {
        // 0 means the parcel holds no file descriptors, since every field is a primitive or a
        // String.
        return 0
    }
}
