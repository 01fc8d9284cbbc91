/*
 * Sets the shared flag to whether the throwable is an ErrnoException and returns the opposite
 * value.
 */
package velraro

import android.system.ErrnoException
import kotlin.jvm.internal.Ref

class ErrnoExceptionCheck(
    private val matched: Ref.BooleanRef,
) : (Throwable) -> Boolean {
    override fun invoke(it: Throwable): Boolean {
        val res = it is ErrnoException
        matched.element = res
        return !res
    }
}
