/*
 * Writes to the caller's BooleanRef whether a throwable is a FinalDex2OatException; such an
 * exception stores true and returns false.
 */
package app.download2

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FinalDex2OatException
import kotlin.jvm.internal.Ref

class FinalDex2OatChecker(
    private val matched: Ref.BooleanRef,
) : (Throwable) -> Boolean {
    override fun invoke(it: Throwable): Boolean {
        val result = it is FinalDex2OatException
        matched.element = result
        return !result
    }
}
