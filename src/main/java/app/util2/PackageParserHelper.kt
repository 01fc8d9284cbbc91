/*
 * Parses an apk file through reflection and returns its PackageInfo, or null on any failure.
 */
package app.util2

import android.content.pm.PackageInfo
import java.io.File

object PackageParserHelper {

    // Parses the apk through the hidden PackageParser class via reflection
    fun getPackageInfo(file: File, flags: Int): PackageInfo? {
        return kotlin.runCatching {
            val packageParserClazz = Class.forName("android.content.pm.PackageParser")
            val packageParser = packageParserClazz.newInstance()
            // getDeclaredMethods returns methods in no particular order, so when there are several
            // parsePackage overloads the chosen one is not fixed; an argument mismatch throws and
            // gives null.
            val parsePackageMethod = packageParserClazz.declaredMethods.firstOrNull {
                it.name == "parsePackage"
            }
            parsePackageMethod?.invoke(packageParser, file, flags) as? PackageInfo
        }.getOrNull()
    }

}
