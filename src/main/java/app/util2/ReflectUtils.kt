package app.util2

import java.lang.reflect.Field

/**
 * Reflection helpers for activity state.
 */
object ReflectUtils {
    /**
     * The activity's own resumed flag (android.app.Activity#mResumed), looked up through the class
     * hierarchy; null when no class declares it.
     */
    @JvmStatic
    fun findField(clazz: Class<*>): Field? {
        var current: Class<*>? = clazz
        while (current != null) {
            runCatching { return current.getDeclaredField("mResumed") }
            current = current.superclass
        }
        return null
    }
}
