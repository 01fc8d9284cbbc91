/*
 * Predicate that records whether a throwable is a FinalUnzipLibSoException and returns the
 * negation, so any other throwable yields true.
 */
package app.download2

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FinalUnzipLibSoException
import kotlin.jvm.internal.Ref

class FinalUnzipLibSoChecker(
    private val matched: Ref.BooleanRef,
) : (Throwable) -> Boolean {
    override fun invoke(it: Throwable): Boolean {
        val result = it is FinalUnzipLibSoException
        matched.element = result
        return !result
    }
}
