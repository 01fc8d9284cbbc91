/*
 * Flags whether the throwable is an IOException, subclasses included, and returns the inverse of
 * that flag.
 */
package velraro

import java.io.IOException
import kotlin.jvm.internal.Ref

class IOExceptionCheck(
    private val matched: Ref.BooleanRef,
) : (Throwable) -> Boolean {
    override fun invoke(it: Throwable): Boolean {
        val res = it is IOException
        matched.element = res
        return !res
    }
}
