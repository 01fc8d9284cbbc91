package system

import android.os.Build

/** Tells the vendor ROM from its system properties. */
object RomUtils {
    enum class RomType { EMUI, MIUI, Flyme, Other }

    @JvmStatic
    fun getRom(): RomType = when {
        prop("ro.build.version.emui").isNotEmpty() -> RomType.EMUI
        prop("ro.miui.ui.version.name").isNotEmpty() -> RomType.MIUI
        Build.DISPLAY.orEmpty().contains("Flyme", ignoreCase = true) -> RomType.Flyme
        else -> RomType.Other
    }

    private fun prop(key: String): String = runCatching {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String
    }.getOrDefault("")
}
