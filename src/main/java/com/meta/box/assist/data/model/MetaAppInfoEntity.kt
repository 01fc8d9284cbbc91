/*
 * Describes one game and carries it across boundaries through Java serialization or an Android
 * Parcel. diskApkPath is declared in the class body, so equals, copy and writeToParcel leave it
 * out. A copy rebuilt from a Parcel therefore has it null, and getDownloadPath returns na.
 */
package com.meta.box.assist.data.model

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

/**
 * 游戏信息实体
 *
 */
data class MetaAppInfoEntity(
    var id: Long = 0, // 游戏id
    var packageName: String = "",
    var displayName: String? = null,
    var iconUrl: String? = null,
    var fileSize: Long = 0,
    var cdnUrl: String? = "",
    var centralDirectorySHA1: String? = null,
    var na: String? = null, // 下载路径
    var gameFlag: Long = 0, // 游戏标签
    var ageClass: String? = null // 年龄阶段
) : Serializable, Parcelable {

    /**
     * 优先使用本地包
     */
    fun getDownloadPath(): String? {
        // A null or empty diskApkPath returns na unchanged, and na may itself be null.
        return if (diskApkPath.isNullOrEmpty()) {
            na
        } else {
            StringBuilder().also {
                it.append("file:")
                // A slash is added only when the path lacks one, so "data/g.apk" and "/data/g.apk"
                // both give "file:/data/g.apk".
                if (diskApkPath?.startsWith('/') == true) {
                    it.append(diskApkPath)
                } else {
                    it.append("/$diskApkPath")
                }
            }.toString()
        }
    }

    // 本地包路径
    var diskApkPath: String? = null


    fun isSyleZa(): Boolean {
        // Only bit 0x100 of gameFlag is tested: 0x1FF gives true and 0xFF gives false.
        return gameFlag and 0x100L == 0x100L
    }

    /**
     * Writes the ten constructor fields in the same order createFromParcel reads them, so changing
     * one side alone shifts every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(packageName)
        parcel.writeString(displayName)
        parcel.writeString(iconUrl)
        parcel.writeLong(fileSize)
        parcel.writeString(cdnUrl)
        parcel.writeString(centralDirectorySHA1)
        parcel.writeString(na)
        parcel.writeLong(gameFlag)
        parcel.writeString(ageClass)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MetaAppInfoEntity> {
        override fun createFromParcel(parcel: Parcel): MetaAppInfoEntity {
            // packageName is read with !!, so a null string at that position throws.
            return MetaAppInfoEntity(
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<MetaAppInfoEntity?> {
            return arrayOfNulls(size)
        }
    }
}
