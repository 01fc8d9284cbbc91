/*
 * Looks up VMRuntime's runtime instance and its setHiddenApiExemptions method once, when the
 * object is first loaded. Either one is null if its lookup throws, so a caller must check both
 * before invoking.
 */
package system

import java.lang.reflect.Method

/** The runtime's hidden-API exemption call (VMRuntime.setHiddenApiExemptions) and ActivityThread's class. */
object ReflectHelper {
    @JvmField
    val receiver: Any? = runCatching {
        Class.forName("dalvik.system.VMRuntime").getDeclaredMethod("getRuntime").invoke(null)
    }.getOrNull()

    @JvmField
    val exemptMethod: Method? = runCatching {
        Class.forName("dalvik.system.VMRuntime").getDeclaredMethod("setHiddenApiExemptions", Array<String>::class.java)
    }.getOrNull()

    @JvmField
    var activityThreadClass: Class<*>? = null
}
