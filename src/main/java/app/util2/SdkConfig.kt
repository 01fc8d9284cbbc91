package app.util2

/** The ActivityThread found by reflection (AssistApp's Android 11 preview path). */
object SdkConfig {
    var activityThread: Any? = null
    var activityThreadClass: Class<*>? = null

    fun invokeStaticMethod(className: String, methodName: String): Any? =
        Class.forName(className).getDeclaredMethod(methodName).apply { isAccessible = true }.invoke(null)
}
