package app.util2

/** The ActivityThread found by reflection (AssistApp's Android 11 preview path). */
object SdkConfig {
    var activityThread: Any? = null
    var activityThreadClass: Class<*>? = null

    /** Calls a static no-argument method found by reflection; throws when it is missing. */
    fun invokeStaticMethod(className: String, methodName: String): Any? =
        Class.forName(className).getDeclaredMethod(methodName).apply { isAccessible = true }.invoke(null)
}
