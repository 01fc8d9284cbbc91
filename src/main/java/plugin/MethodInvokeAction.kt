package plugin

import java.lang.reflect.Method

/** Runs one @Initialize method off the main thread. */
internal class MethodInvokeAction(private val loader: InitAnnotationLoader, private val method: Method) : () -> Unit {
    override fun invoke() = InitAnnotationLoader.invokeMethod(loader, method)
}
