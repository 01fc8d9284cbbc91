/*
 * Maps Build.MANUFACTURER, compared case-insensitively, to a RomType. A null or unmatched maker
 * gives Other, and two different makers both map to EMUI.
 */
package system

import android.os.Build

/**
 * Tells the vendor ROM from the device manufacturer.
 */
object RomUtils {
    enum class RomType { MIUI, Flyme, EMUI, Other }

    @JvmStatic
    fun getRom(): RomType {
        val maker = Build.MANUFACTURER ?: ""
        return when {
            maker.equals("xiaomi", true) -> RomType.MIUI
            maker.equals("meizu", true) -> RomType.Flyme
            maker.equals("huawei", true) || maker.equals("honor", true) -> RomType.EMUI
            else -> RomType.Other
        }
    }
}
